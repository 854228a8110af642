package com.syravel;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_primary = 0x7f06002d;
    public static int brand_primary_dark = 0x7f06002e;
    public static int error = 0x7f060097;
    public static int on_surface = 0x7f060420;
    public static int splashscreen_background = 0x7f06044b;
    public static int success = 0x7f06044e;
    public static int surface = 0x7f06044f;
    public static int warning = 0x7f06046b;
    private color() {}
  }

  public static final class dimen {
    public static int splash_lockup_size = 0x7f070426;
    private dimen() {}
  }

  public static final class drawable {
    public static int assets_branding_rasoiosnewlogo = 0x7f080079;
    public static int ic_launcher_background = 0x7f080103;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080151;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080152;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080153;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080154;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080155;
    public static int cymeto_splash_lockup = 0x7f080165;
    public static int cymeto_splash_mark = 0x7f080166;
    public static int rn_edit_text_material = 0x7f080169;
    public static int splash_icon_blank = 0x7f080178;
    public static int splash_launch = 0x7f080179;
    public static int splashscreen_logo = 0x7f08017a;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0049;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
    private mipmap() {}
  }

  public static final class raw {
    public static int assets_sounds_new_order = 0x7f120000;
    public static int keep = 0x7f120002;
    public static int new_order = 0x7f120003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120016;
    public static int node_modules_expogooglefonts_plusjakartasans_200extralight_italic_plusjakartasans_200extralight_italic = 0x7f120017;
    public static int node_modules_expogooglefonts_plusjakartasans_200extralight_plusjakartasans_200extralight = 0x7f120018;
    public static int node_modules_expogooglefonts_plusjakartasans_300light_italic_plusjakartasans_300light_italic = 0x7f120019;
    public static int node_modules_expogooglefonts_plusjakartasans_300light_plusjakartasans_300light = 0x7f12001a;
    public static int node_modules_expogooglefonts_plusjakartasans_400regular_italic_plusjakartasans_400regular_italic = 0x7f12001b;
    public static int node_modules_expogooglefonts_plusjakartasans_400regular_plusjakartasans_400regular = 0x7f12001c;
    public static int node_modules_expogooglefonts_plusjakartasans_500medium_italic_plusjakartasans_500medium_italic = 0x7f12001d;
    public static int node_modules_expogooglefonts_plusjakartasans_500medium_plusjakartasans_500medium = 0x7f12001e;
    public static int node_modules_expogooglefonts_plusjakartasans_600semibold_italic_plusjakartasans_600semibold_italic = 0x7f12001f;
    public static int node_modules_expogooglefonts_plusjakartasans_600semibold_plusjakartasans_600semibold = 0x7f120020;
    public static int node_modules_expogooglefonts_plusjakartasans_700bold_italic_plusjakartasans_700bold_italic = 0x7f120021;
    public static int node_modules_expogooglefonts_plusjakartasans_700bold_plusjakartasans_700bold = 0x7f120022;
    public static int node_modules_expogooglefonts_plusjakartasans_800extrabold_italic_plusjakartasans_800extrabold_italic = 0x7f120023;
    public static int node_modules_expogooglefonts_plusjakartasans_800extrabold_plusjakartasans_800extrabold = 0x7f120024;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f13001f;
    public static int default_notification_channel_id = 0x7f13006a;
    public static int gcm_defaultSenderId = 0x7f1300b7;
    public static int google_api_key = 0x7f1300bb;
    public static int google_app_id = 0x7f1300bc;
    public static int google_crash_reporting_api_key = 0x7f1300bd;
    public static int google_storage_bucket = 0x7f1300be;
    public static int project_id = 0x7f130142;
    public static int react_native_dev_server_ip = 0x7f130144;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140287;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f160001;
    private xml() {}
  }
}
