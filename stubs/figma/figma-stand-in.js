#!/usr/bin/env node
/*
 * STAND-IN for Figma's images REST API (api.figma.com), which these machines cannot reach. It is not Figma:
 * GET /v1/images/FILE_KEY?ids=ID&format=png, with an X-Figma-Token header, answers with a link to the PNG
 * of --image (the frame ID of that file), which it then serves; without a token it refuses, as Figma does.
 * Each request is logged to standard error.
 *
 * Start: figma-stand-in.js --port=N --image=FRAME.png, then set figma.api.url=http://127.0.0.1:N
 */
'use strict';
const fs = require('fs');
const http = require('http');

const option = (name) => (process.argv.find((a) => a.startsWith(`--${name}=`)) || '').slice(name.length + 3);
const port = Number(option('port'));
const image = option('image');

http.createServer((req, res) => {
  const url = new URL(req.url, `http://127.0.0.1:${port}`);
  process.stderr.write(`${req.method} ${req.url} token=${req.headers['x-figma-token'] || ''}\n`);
  const send = (status, type, body) => {
    res.writeHead(status, { 'Content-Type': type });
    res.end(body);
  };
  const images = url.pathname.match(/^\/v1\/images\/([^/]+)$/);
  if (images) {
    if (!req.headers['x-figma-token']) return send(403, 'application/json', JSON.stringify({ status: 403, err: 'Invalid token' }));
    const ids = (url.searchParams.get('ids') || '').split(',').filter(Boolean);
    const links = Object.fromEntries(ids.map((id) => [id, `http://127.0.0.1:${port}/files/${images[1]}/${encodeURIComponent(id)}.png`]));
    return send(200, 'application/json', JSON.stringify({ err: null, images: links }));
  }
  if (/^\/files\//.test(url.pathname)) return send(200, 'image/png', fs.readFileSync(image));
  send(404, 'application/json', JSON.stringify({ status: 404, err: 'Not found' }));
}).listen(port, '127.0.0.1', () => process.stderr.write(`figma stand-in listening on 127.0.0.1:${port}\n`));
