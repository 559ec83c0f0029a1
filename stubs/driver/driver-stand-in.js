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
 * - Appium endpoints that chromedriver lacks get plain answers here (see appium() below): touch actions
 *   become pointer actions at screen (viewport) coordinates, where the elements of an app's page tell their
 *   rects to be, `accessibility id` finds what the page labels so (aria-label), the
 *   status bar of system_bars is the top --status-bar pixels (default 24) of the page.
 * - Each new session is logged, with the capabilities requested, as one JSON line to --log (or
 *   DRIVER_STAND_IN_LOG) and to standard error.
 *
 * Start: driver-stand-in.js --port=N [--log=FILE] [--root=PAGE] [--status-bar=PIXELS]  (also --port N, as safaridriver is started)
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
  if (capability(requested, 'udid') !== undefined) capabilities['appium:deviceUDID'] = capability(requested, 'udid');
  // a native app session (no browser asked for) on android or ios answers its page source as Appium's XML
  const platform = !requested.browserName && String(requested.platformName || '').toLowerCase();
  sessions[sessionId] = { capabilities, app: url, settings: {}, recording: false,
    platform: ['android', 'ios'].includes(platform) ? platform : undefined };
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

const ELEMENT = 'element-6066-11e4-a52f-4f0b97c5ba7b';
const STATUS_BAR_HEIGHT = Number(option('status-bar') || 24);

// Appium's legacy touch actions as W3C pointer actions, at screen (viewport) coordinates
function touchActions(touch) {
  const steps = [];
  for (const { action, options = {} } of touch) {
    const move = { type: 'pointerMove', duration: action === 'moveTo' ? 250 : 0, x: Math.round(options.x || 0),
      y: Math.round(options.y || 0), origin: options.element ? { [ELEMENT]: options.element } : 'viewport' };
    if (['tap', 'press', 'longPress', 'moveTo'].includes(action)) steps.push(move);
    if (['tap', 'press', 'longPress'].includes(action)) steps.push({ type: 'pointerDown', button: 0 });
    if (action === 'longPress') steps.push({ type: 'pause', duration: options.duration || 500 });
    if (action === 'wait') steps.push({ type: 'pause', duration: options.ms || 0 });
    if (['tap', 'release'].includes(action)) steps.push({ type: 'pointerUp', button: 0 });
  }
  return { actions: [{ type: 'pointer', id: 'finger', parameters: { pointerType: 'mouse' }, actions: steps }] };
}

// the page as Appium's XML hierarchy (arguments[0]: android or ios): each element shown on the screen becomes a
// UiAutomator2 node (class, text, resource-id, content-desc, bounds) or an XCUITest node (type, name, label, value,
// x, y, width, height), its box clipped to the screen as UiAutomator2 gives it; the body is the app's root, spanning the screen
const SOURCE_SCRIPT = `
var ios = arguments[0] === 'ios';
function escape(value) { return String(value).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function kind(element, text) {
  var tag = element.tagName.toLowerCase();
  if (element === document.body) return ios ? 'XCUIElementTypeApplication' : 'android.widget.FrameLayout';
  if (tag === 'img') return ios ? 'XCUIElementTypeImage' : 'android.widget.ImageView';
  if (tag === 'button') return ios ? 'XCUIElementTypeButton' : 'android.widget.Button';
  if (tag === 'input' || tag === 'textarea') return ios ? 'XCUIElementTypeTextField' : 'android.widget.EditText';
  if (text) return ios ? 'XCUIElementTypeStaticText' : 'android.widget.TextView';
  return ios ? 'XCUIElementTypeOther' : 'android.view.View';
}
function node(element) {
  var children = Array.prototype.map.call(element.children, node).join('');
  var rect = element === document.body ? { left: 0, top: 0, right: innerWidth, bottom: innerHeight } : element.getBoundingClientRect();
  var x1 = Math.max(0, Math.round(rect.left)), y1 = Math.max(0, Math.round(rect.top));
  var x2 = Math.min(innerWidth, Math.round(rect.right)), y2 = Math.min(innerHeight, Math.round(rect.bottom));
  if (x2 <= x1 || y2 <= y1) return children;
  var text = Array.prototype.filter.call(element.childNodes, function (n) { return n.nodeType === Node.TEXT_NODE; })
    .map(function (n) { return n.textContent; }).join('').replace(/\\s+/g, ' ').trim();
  var type = kind(element, text), label = element.getAttribute('aria-label') || '';
  var attributes = ios
    ? { type: type, name: label || element.id, label: text, value: element.value || '', x: x1, y: y1, width: x2 - x1, height: y2 - y1 }
    : { class: type, text: text, 'resource-id': element.id, 'content-desc': label, bounds: '[' + x1 + ',' + y1 + '][' + x2 + ',' + y2 + ']' };
  return '<' + type + Object.keys(attributes).map(function (k) { return ' ' + k + '="' + escape(attributes[k]) + '"'; }).join('')
    + '>' + children + '</' + type + '>';
}
var root = ios ? 'AppiumAUT' : 'hierarchy';
return '<?xml version="1.0" encoding="UTF-8"?><' + root + '>' + node(document.body) + '</' + root + '>';`;

// Appium's locator strategies that chromedriver lacks, as CSS selectors
const LOCATORS = {
  'accessibility id': (v) => `[aria-label="${v}"]`,
  id: (v) => `[id="${v}"]`,
  name: (v) => `[name="${v}"]`,
  'class name': (v) => `.${v}`,
};

// the Appium endpoints that the project calls and chromedriver lacks; returns false for the others
async function appium(req, res, url, body) {
  const match = url.match(/^\/session\/([^/]+)\/(.+)$/);
  const session = match && sessions[match[1]];
  if (!session) return false;
  const [, id, command] = match;
  const json = body ? JSON.parse(body) : {};
  const go = (to) => chromedriver('POST', `/session/${id}/url`, { url: to });
  if (/(^|\/)elements?$/.test(command) && LOCATORS[json.using]) {
    const answer = await chromedriver('POST', url, { using: 'css selector', value: LOCATORS[json.using](json.value) });
    reply(res, answer.status, answer.json.value);
    return true;
  }
  if (session.app && req.method === 'GET' && /^element\/[^/]+\/rect$/.test(command)) {
    // on a device an element's rect is where it stands on the screen
    const rect = await chromedriver('GET', url);
    const scroll = await chromedriver('POST', `/session/${id}/execute/sync`, { script: 'return [scrollX, scrollY];', args: [] });
    if (rect.status === 200) {
      rect.json.value.x -= scroll.json.value[0];
      rect.json.value.y -= scroll.json.value[1];
    }
    reply(res, rect.status, rect.json.value);
    return true;
  }
  // Appium's own endpoints, and the same commands as `mobile:` scripts
  const script = req.method === 'POST' && command === 'execute/sync' && /^mobile:/.test(json.script || '')
    ? json.script.slice(7).trim() : undefined;
  const name = script || {
    'POST appium/device/hide_keyboard': 'hideKeyboard',
    'POST appium/device/terminate_app': 'terminateApp',
    'POST appium/device/activate_app': 'activateApp',
    'POST appium/settings': 'setSettings',
    'GET appium/settings': 'getSettings',
    'POST appium/start_recording_screen': 'startRecordingScreen',
    'POST appium/stop_recording_screen': 'stopRecordingScreen',
    'GET appium/device/current_activity': 'getCurrentActivity',
    'GET appium/device/current_package': 'getCurrentPackage',
    'GET appium/device/system_bars': 'getSystemBars',
  }[`${req.method} ${command}`];
  const answers = {
    hideKeyboard: async () => null,
    terminateApp: async () => { await go('about:blank'); return true; },
    activateApp: async () => { if (session.app) await go(session.app); return null; },
    setSettings: async () => { Object.assign(session.settings, json.settings); return null; },
    getSettings: async () => session.settings,
    startRecordingScreen: async () => { session.recording = true; return null; },
    stopRecordingScreen: async () => { session.recording = false; return ''; },
    getCurrentActivity: async () => capability(session.capabilities, 'appActivity') || '',
    getCurrentPackage: async () => capability(session.capabilities, 'appPackage')
      || capability(session.capabilities, 'bundleId') || '',
    getSystemBars: async () => {
      const rect = (await chromedriver('GET', `/session/${id}/window/rect`)).json.value;
      return {
        statusBar: { visible: true, x: 0, y: 0, width: rect.width, height: STATUS_BAR_HEIGHT },
        navigationBar: { visible: false, x: 0, y: rect.height, width: rect.width, height: 0 },
      };
    },
  };
  if (session.platform && req.method === 'GET' && command === 'source') {
    const answer = await chromedriver('POST', `/session/${id}/execute/sync`, { script: SOURCE_SCRIPT, args: [session.platform] });
    reply(res, answer.status, answer.json.value);
    return true;
  }
  // the device has the session's app only: terminating or activating another app fails
  const params = script ? (json.args || [])[0] || {} : json;
  const sessionApp = capability(session.capabilities, 'appPackage') || capability(session.capabilities, 'bundleId');
  if (['terminateApp', 'activateApp'].includes(name) && sessionApp && (params.appId || params.bundleId) !== sessionApp) {
    fail(res, 500, 'unknown error', `The app '${params.appId || params.bundleId}' is not installed on the device`);
    return true;
  }
  if (req.method === 'POST' && command === 'touch/perform') {
    const answer = await chromedriver('POST', `/session/${id}/actions`, touchActions(json.actions || []));
    reply(res, answer.status, answer.json.value);
    return true;
  }
  if (!answers[name]) {
    if (script) fail(res, 404, 'unknown method', `The stand-in has no mobile: ${script}`);
    return Boolean(script);
  }
  reply(res, 200, await answers[name]());
  return true;
}

async function handle(req, res, body) {
  const url = req.url.replace(/^.*?(?=\/(session|status)\b)/, '');
  if (req.method === 'GET' && url === '/status') {
    return reply(res, 200, { ready: true, message: 'driver stand-in over chromedriver' });
  }
  if (req.method === 'POST' && url === '/session') {
    return newSession(req, res, body ? JSON.parse(body) : {});
  }
  if (await appium(req, res, url, body)) return;
  const answer = await chromedriver(req.method, url, ['POST', 'PUT'].includes(req.method) ? (body || '{}') : undefined);
  if (req.method === 'DELETE' && /^\/session\/[^/]+$/.test(url)) {
    log({ event: 'deleteSession', sessionId: url.split('/')[2] });
    delete sessions[url.split('/')[2]];
  }
  reply(res, answer.status, answer.json.value);
}

async function main() {
  chromedriverPort = await freePort();
  const child = spawn(CHROMEDRIVER, [`--port=${chromedriverPort}`], { stdio: 'ignore' });
  process.on('exit', () => child.kill());
  // sessions a client left open end with the stand-in, so no Chromium outlives it
  const stop = () => Promise.all(Object.keys(sessions).map((id) => chromedriver('DELETE', `/session/${id}`).catch(() => {})))
    .finally(() => process.exit(0));
  for (const signal of ['SIGTERM', 'SIGINT']) process.on(signal, stop);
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
