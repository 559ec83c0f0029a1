#!/usr/bin/env node
/*
 * STAND-IN for the drivers and driver hosts these machines lack: geckodriver, msedgedriver, safaridriver,
 * the Winium and WinAppDriver desktop drivers, the BrowserStack hub, the TestProject agent and the Appium
 * server. It is none of them: it speaks the W3C WebDriver protocol and hands every command on to Debian's
 * chromedriver, which drives a headless Chromium, so pages behave for real.
 *
 * - A new session asks chromedriver for Chrome in place of the browser requested, and answers with the
 *   capabilities it was asked for. Where the session names an `app` that is a page, it opens it; `Root`
 *   (a desktop session) opens the page of --root; `appTopLevelWindow` opens the page (data-url) of the
 *   element of the root page whose NativeWindowHandle is that window; any other app is not found.
 * - Appium endpoints that chromedriver lacks get plain answers here (see appium() below).
 * - Each new session is logged, with the capabilities requested, as one JSON line to --log (or
 *   DRIVER_STAND_IN_LOG) and to standard error.
 *
 * Start: driver-stand-in.js --port=N [--log=FILE] [--root=PAGE]  (also --port N, as safaridriver is started)
 * Env: CHROMEDRIVER (default /usr/bin/chromedriver), CHROMIUM (default /usr/bin/chromium).
 */
'use strict';
const http = require('http');
const fs = require('fs');
const net = require('net');
const path = require('path');
const { spawn } = require('child_process');
const { pathToFileURL } = require('url');

function option(name) {
  const args = process.argv.slice(2);
  for (let i = 0; i < args.length; i++) {
    if (args[i].startsWith(`--${name}=`)) return args[i].slice(name.length + 3);
    if (args[i] === `--${name}` && i + 1 < args.length) return args[i + 1];
  }
  return undefined;
}

const port = Number(option('port') || 4444);
const logFile = option('log') || process.env.DRIVER_STAND_IN_LOG;
const rootPage = option('root') || process.env.DRIVER_STAND_IN_ROOT;
const CHROMEDRIVER = process.env.CHROMEDRIVER || '/usr/bin/chromedriver';
const CHROMIUM = process.env.CHROMIUM || '/usr/bin/chromium';
const CHROME_ARGS = ['--headless=new', '--no-sandbox', '--disable-gpu', '--no-first-run', '--disable-dev-shm-usage',
  '--disable-background-networking', '--disable-component-update', '--disable-sync', '--window-size=1280,1024'];

function log(entry) {
  const line = JSON.stringify(entry);
  process.stderr.write(line + '\n');
  if (logFile) fs.appendFileSync(logFile, line + '\n');
}

function freePort() {
  return new Promise((resolve) => {
    const server = net.createServer().listen(0, '127.0.0.1', () => {
      const { port: free } = server.address();
      server.close(() => resolve(free));
    });
  });
}

let chromedriverPort;

function chromedriver(method, url, body) {
  return new Promise((resolve, reject) => {
    const data = body === undefined ? undefined : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
    const request = http.request({ host: '127.0.0.1', port: chromedriverPort, method, path: url,
      headers: data ? { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length } : {} },
    (response) => {
      const chunks = [];
      response.on('data', (c) => chunks.push(c));
      response.on('end', () => {
        const text = Buffer.concat(chunks).toString('utf8');
        let json;
        try { json = JSON.parse(text); } catch (e) { json = { value: text }; }
        resolve({ status: response.statusCode, json });
      });
    });
    request.on('error', reject);
    if (data) request.write(data);
    request.end();
  });
}

function reply(res, status, value) {
  const data = Buffer.from(JSON.stringify({ value }));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}

function fail(res, status, error, message) {
  reply(res, status, { error, message, stacktrace: '' });
}

function requestedCapabilities(body) {
  const caps = body.capabilities || {};
  return Object.assign({}, body.desiredCapabilities || {}, caps.alwaysMatch || {}, (caps.firstMatch || [])[0] || {});
}

// a capability by its name, with or without a vendor prefix (appium:app, winium:app)
function capability(caps, name) {
  const key = Object.keys(caps).find((k) => k === name || k.endsWith(`:${name}`));
  return key === undefined ? undefined : caps[key];
}

function pageUrl(app) {
  if (/^(https?|file):/.test(app)) return app;
  if (/\.html?$/i.test(app) && fs.existsSync(app)) return pathToFileURL(path.resolve(app)).href;
  return undefined;
}

// what each session of the stand-in knows beside chromedriver
const sessions = {};

async function newSession(req, res, body) {
  const requested = requestedCapabilities(body);
  log({ event: 'newSession', capabilities: requested });
  const app = capability(requested, 'app');
  const topLevelWindow = capability(requested, 'appTopLevelWindow');
  let url;
  if (topLevelWindow !== undefined || app === 'Root') {
    url = rootPage && pageUrl(rootPage);
  } else if (app !== undefined) {
    url = pageUrl(String(app));
  }
  if ((app !== undefined || topLevelWindow !== undefined) && !url) {
    return fail(res, 500, 'unknown error', `Failed to locate opened application window with appId: ${app || topLevelWindow}`);
  }
  const chromeOptions = { binary: CHROMIUM, args: CHROME_ARGS };
  const answer = await chromedriver('POST', '/session', { capabilities: { alwaysMatch: {
    browserName: 'chrome', acceptInsecureCerts: requested.acceptInsecureCerts === true, 'goog:chromeOptions': chromeOptions } } });
  if (answer.status !== 200) return reply(res, answer.status, answer.json.value);
  const sessionId = answer.json.value.sessionId;
  const capabilities = Object.assign({}, answer.json.value.capabilities, requested);
  delete capabilities['goog:chromeOptions'];
  sessions[sessionId] = { capabilities, app: url, settings: {}, recording: false };
  if (url) {
    await chromedriver('POST', `/session/${sessionId}/url`, { url });
    if (topLevelWindow !== undefined) {
      const handle = parseInt(String(topLevelWindow), 16);
      const script = 'var e = document.querySelector(\'[NativeWindowHandle="\' + arguments[0] + \'"]\');'
        + ' return e && new URL(e.getAttribute("data-url"), document.baseURI).href;';
      const found = await chromedriver('POST', `/session/${sessionId}/execute/sync`, { script, args: [handle] });
      if (!found.json.value) {
        await chromedriver('DELETE', `/session/${sessionId}`);
        return fail(res, 500, 'unknown error', `No top level window ${topLevelWindow}`);
      }
      sessions[sessionId].app = found.json.value;
      await chromedriver('POST', `/session/${sessionId}/url`, { url: found.json.value });
    }
  }
  reply(res, 200, { sessionId, capabilities });
}

async function handle(req, res, body) {
  const url = req.url.replace(/^.*?(?=\/(session|status)\b)/, '');
  if (req.method === 'GET' && url === '/status') {
    return reply(res, 200, { ready: true, message: 'driver stand-in over chromedriver' });
  }
  if (req.method === 'POST' && url === '/session') {
    return newSession(req, res, body ? JSON.parse(body) : {});
  }
  const answer = await chromedriver(req.method, url, ['POST', 'PUT'].includes(req.method) ? (body || '{}') : undefined);
  if (req.method === 'DELETE' && /^\/session\/[^/]+$/.test(url)) delete sessions[url.split('/')[2]];
  reply(res, answer.status, answer.json.value);
}

async function main() {
  chromedriverPort = await freePort();
  const child = spawn(CHROMEDRIVER, [`--port=${chromedriverPort}`], { stdio: 'ignore' });
  process.on('exit', () => child.kill());
  for (const signal of ['SIGTERM', 'SIGINT']) process.on(signal, () => process.exit(0));
  for (let i = 0; i < 100; i++) {
    try {
      if ((await chromedriver('GET', '/status')).status === 200) break;
    } catch (e) { /* not listening yet */ }
    await new Promise((r) => setTimeout(r, 100));
  }
  http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => handle(req, res, Buffer.concat(chunks).toString('utf8'))
      .catch((e) => fail(res, 500, 'unknown error', String(e && e.stack || e))));
  }).listen(port, '127.0.0.1', () => process.stderr.write(`driver stand-in listening on 127.0.0.1:${port}\n`));
}

main();
