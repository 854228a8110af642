// Stand-in for React Native's ViewManager: named by ReactPackage; this host makes no views.
package com.facebook.react.uimanager;

public abstract class ViewManager {}
