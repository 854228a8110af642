// Stand-in for the POS backend API used by the app's QR-KOT printing
// (com.cymeto.native_.printing.QrKotNativeWorker): the pending print-job queue, per-key claims
// between devices, job state changes and the order fetch.
// Start: node stubs/pos-backend.js DATA.json [PORT]      (default port 8787, listens on 127.0.0.1)
// Then set the app's apiBaseUrl to http://127.0.0.1:PORT (the worker appends /print-jobs/..., /orders/...).
// DATA.json: { "accessToken": "...", "orders": [...], "printJobs": [...] } (see example/backend-data.json).
// State lives in memory only; the data file is read once and never written.
'use strict';
const http = require('http');
const fs = require('fs');

const [file, portArg] = process.argv.slice(2);
if (!file) {
  console.error('usage: node stubs/pos-backend.js DATA.json [PORT]');
  process.exit(2);
}
const data = JSON.parse(fs.readFileSync(file, 'utf8'));
const token = String(data.accessToken || '');
const orders = data.orders || [];
const jobs = data.printJobs || [];
const startedAt = new Date().toISOString();
for (const job of jobs) {
  job.status = job.status || 'pending';
  job.createdAt = job.createdAt || startedAt; // the worker ignores jobs older than 2 h (ADD: 6 min)
}
const claims = new Map(); // claimKey -> deviceId holding it

const idOf = (x) => String(x.id ?? x._id ?? '');

function handle(method, path, query, body) {
  if (method === 'GET' && path === '/print-jobs/pending') {
    const limit = parseInt(query.get('limit'), 10) || 20;
    const orderId = query.get('orderId');
    const jobId = query.get('printJobId');
    const list = jobs.filter((j) => j.status === 'pending' &&
      (!orderId || String(j.orderId) === orderId) && (!jobId || idOf(j) === jobId));
    return [200, { success: true, data: list.slice(0, limit) }];
  }
  if (method === 'POST' && (path === '/print-jobs/claim-key' || path === '/print-jobs/release-key')) {
    const { claimKey, deviceId } = body;
    if (!claimKey || !deviceId) return [400, { success: false, message: 'claimKey and deviceId are required' }];
    const holder = claims.get(claimKey);
    if (path.endsWith('/release-key')) {
      if (holder === deviceId) claims.delete(claimKey);
      return [200, { success: true, released: holder === deviceId }];
    }
    if (holder && holder !== deviceId) return [409, { success: false, claimed: false, heldBy: holder }];
    claims.set(claimKey, deviceId);
    return [200, { success: true, claimed: true }];
  }
  let m = path.match(/^\/print-jobs\/([^/]+)\/(processing|success|fail)$/);
  if (method === 'POST' && m) {
    const job = jobs.find((j) => idOf(j) === decodeURIComponent(m[1]));
    if (!job) return [404, { success: false, message: 'print job not found' }];
    const now = new Date().toISOString();
    if (m[2] === 'processing') {
      if (job.status !== 'pending') return [409, { success: false, message: `print job is ${job.status}` }];
      Object.assign(job, { status: 'processing', processingAt: now });
    } else if (m[2] === 'success') {
      Object.assign(job, { status: 'printed', printedAt: now, printerChannel: body.printerChannel });
    } else {
      Object.assign(job, { status: 'failed', failedAt: now, failureReason: body.failureReason,
        retryCount: (Number(body.retryCount) || 0) + 1 });
    }
    return [200, { success: true, data: job }];
  }
  m = path.match(/^\/orders\/([^/]+)$/);
  if (method === 'GET' && m) {
    const order = orders.find((o) => idOf(o) === decodeURIComponent(m[1]));
    return order ? [200, { success: true, data: order }] : [404, { success: false, message: 'order not found' }];
  }
  return [404, { success: false, message: 'no such endpoint' }];
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://x');
    let status, out;
    if (!token || req.headers.authorization !== `Bearer ${token}`) {
      [status, out] = [401, { success: false, message: 'Unauthorized' }];
    } else {
      try {
        [status, out] = handle(req.method, url.pathname, url.searchParams, raw.trim() ? JSON.parse(raw) : {});
      } catch (e) {
        [status, out] = [400, { success: false, message: `bad request body: ${e.message}` }];
      }
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(out));
    console.log(`${req.method} ${url.pathname}${url.search} ${status}`);
  });
});
const port = portArg === undefined ? 8787 : Number(portArg); // 0: any free port, printed below
server.listen(port, '127.0.0.1', () => {
  console.log(`pos-backend listening on http://127.0.0.1:${server.address().port} (${orders.length} orders, ${jobs.length} print jobs)`);
});
