// Stand-in for a LAN thermal printer used by the app's printer module (printer address
// tcp://127.0.0.1:PORT; the app writes raw ESC/POS bytes over TCP). Keeps the raw bytes of each
// connection in OUTDIR/conn-NNNN.bin and prints what the ticket would show, ESC/POS commands as
// short tags. Answers DLE EOT status requests like a ready printer (0x12).
// Start: node stubs/thermal-printer.js [PORT] [OUTDIR]      (defaults 9100, ./printer-out; 127.0.0.1)
'use strict';
const net = require('net');
const fs = require('fs');
const path = require('path');

const port = process.argv[2] === undefined ? 9100 : Number(process.argv[2]); // 0: any free port, printed below
const outDir = process.argv[3] || './printer-out';
fs.mkdirSync(outDir, { recursive: true });
let seq = fs.readdirSync(outDir).filter((f) => /^conn-\d+\.bin$/.test(f)).length;

const ESC = 0x1b, GS = 0x1d, DLE = 0x10;
const hex = (buf) => [...buf].map((x) => x.toString(16).padStart(2, '0')).join(' ');
// One-argument commands: ESC <key> n and GS <key> n.
const ESC1 = {
  0x45: (n) => (n & 1 ? 'bold' : '/bold'),
  0x47: (n) => (n & 1 ? 'bold' : '/bold'),
  0x61: (n) => ['left', 'center', 'right'][n % 48] || `? align ${n}`,
  0x21: (n) => (n & 0x30 ? 'double' : 'normal') + (n & 0x08 ? '][bold' : '][/bold'),
  0x2d: (n) => (n % 48 ? 'underline' : '/underline'),
  0x64: (n) => `feed ${n}`,
  0x4a: (n) => `feed ${n} dots`,
  0x74: (n) => `codepage ${n}`,
  0x33: (n) => `line spacing ${n}`,
};
const GS1 = {
  0x21: (n) => (n ? 'double' : 'normal'),
  0x42: (n) => (n & 1 ? 'reverse' : '/reverse'),
};

// The command at b[i]: [length, tag or null], or null while its bytes have not all arrived.
function command(b, i, st, sock) {
  const left = b.length - i;
  const c = b[i], c1 = b[i + 1];
  if (c !== ESC && c !== GS && c !== DLE) return [1, `? ${hex([c])}`];
  if (left < 2) return null;
  if (c === ESC) {
    if (c1 === 0x40) return [2, 'init'];
    if (c1 === 0x69 || c1 === 0x6d) return [2, 'cut'];
    if (!ESC1[c1]) return [2, `? ${hex([c, c1])}`];
    return left < 3 ? null : [3, ESC1[c1](b[i + 2])];
  }
  if (c === DLE) {
    if (c1 !== 0x04) return [1, `? ${hex([c])}`];
    if (left < 3) return null;
    sock.write(Buffer.from([0x12])); // ready: online, no error, paper present
    return [3, `status ${b[i + 2]} -> 12`];
  }
  if (GS1[c1]) return left < 3 ? null : [3, GS1[c1](b[i + 2])];
  if (c1 === 0x56) { // GS V m [n]
    if (left < 3) return null;
    const len = b[i + 2] === 65 || b[i + 2] === 66 ? 4 : 3;
    return left < len ? null : [len, 'cut'];
  }
  if (c1 === 0x28 && b[i + 2] === 0x6b) { // GS ( k pL pH cn fn ...
    if (left < 5) return null;
    const len = 5 + b[i + 3] + b[i + 4] * 256;
    if (left < len) return null;
    const cn = b[i + 5], fn = b[i + 6];
    if (cn !== 49) return [len, `? ${hex(b.subarray(i, i + 7))} ...`];
    if (fn === 80) { st.qr = b.subarray(i + 8, i + len).toString('latin1'); return [len, null]; }
    if (fn === 81) { const t = `QR ${st.qr ?? '(nothing stored)'}`; st.qr = null; return [len, t]; }
    return [len, null]; // model / module size / error correction settings
  }
  if (c1 === 0x76 && b[i + 2] === 0x30) { // GS v 0 m xL xH yL yH data
    if (left < 8) return null;
    const w = b[i + 4] + b[i + 5] * 256, h = b[i + 6] + b[i + 7] * 256;
    return left < 8 + w * h ? null : [8 + w * h, `raster ${w * 8}x${h}`];
  }
  if (left < 3 && (c1 === 0x28 || c1 === 0x76)) return null;
  return [2, `? ${hex([c, c1])}`];
}

// Decodes as much of st.buf as has fully arrived into st.lines / st.line.
function decode(st, sock) {
  const b = st.buf;
  let i = 0;
  while (i < b.length) {
    const c = b[i];
    if (c >= 0x20 && c < 0x7f) { st.line += String.fromCharCode(c); i++; continue; }
    if (c === 0x0a) { st.lines.push(st.line); st.line = ''; i++; continue; }
    if (c === 0x0d) { i++; continue; }
    const cmd = command(b, i, st, sock);
    if (!cmd) break;
    if (cmd[1]) st.line += `[${cmd[1]}]`;
    i += cmd[0];
  }
  st.buf = b.subarray(i);
}

function flush(st, final) {
  clearTimeout(st.timer);
  if (final && st.buf.length) { st.line += `[? incomplete: ${hex(st.buf.subarray(0, 16))}${st.buf.length > 16 ? ' ...' : ''}]`; st.buf = Buffer.alloc(0); }
  if (st.qr != null) { st.line += `[QR stored, no print command: ${st.qr}]`; st.qr = null; }
  if (st.line) { st.lines.push(st.line); st.line = ''; }
  if (st.lines.length) {
    console.log(`[printer] #${st.n} ticket (${st.bytes} bytes):`);
    for (const l of st.lines) console.log(`  | ${l}`);
  }
  st.lines = [];
  st.bytes = 0;
}

const server = net.createServer((sock) => {
  const n = ++seq;
  const file = path.join(outDir, `conn-${String(n).padStart(4, '0')}.bin`);
  const st = { n, buf: Buffer.alloc(0), line: '', lines: [], bytes: 0, total: 0, qr: null, timer: null };
  fs.writeFileSync(file, '');
  console.log(`[printer] #${n} connected from ${sock.remoteAddress}:${sock.remotePort}, raw bytes -> ${file}`);
  sock.on('data', (chunk) => {
    fs.appendFileSync(file, chunk);
    st.bytes += chunk.length;
    st.total += chunk.length;
    st.buf = Buffer.concat([st.buf, chunk]);
    decode(st, sock);
    clearTimeout(st.timer);
    st.timer = setTimeout(() => flush(st, false), 300);
  });
  sock.on('error', (e) => console.log(`[printer] #${n} error: ${e.message}`));
  sock.on('close', () => {
    flush(st, true);
    console.log(`[printer] #${n} closed (${st.total} bytes in all)`);
  });
});
server.listen(port, '127.0.0.1', () => {
  console.log(`thermal-printer listening on tcp://127.0.0.1:${server.address().port}, keeping raw bytes in ${path.resolve(outDir)}`);
});
