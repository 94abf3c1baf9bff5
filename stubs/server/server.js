// Stand-in for the three servers the app talks to and that can't be had here: the directory
// service (DS: event short codes, email PIN, accounts, invitation tokens, legal documents, app-lock
// reset, form endpoints), the app service (branding activation pages) and the event node (node API
// under /node/api/v1/eid/{eid}/..., and the CouchDB-style event databases dbnode-ev-{eid} and
// dbnode-evinq-{eid}, handed to express-pouchdb on in-memory PouchDB). Sign-in is a plain
// stand-in: accounts, PINs and tokens live in memory; "mails" are written to the console.
//
// Start: stubs/server/start.sh, which runs it as a host of its own (network namespace prirero-node,
// address HOST, default 10.233.0.2: the app takes its own machine's addresses for the device itself).
// The app's DS/app-service base URL (prefs ds_override=true, ds_override_url) is
//   http://<HOST>:<PORT>/api/v1/
// and the DS answers with the node URL http://<HOST>:<PORT>/node.
'use strict';

const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');
const express = require('express');
const expressPouchDB = require('express-pouchdb');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-adapter-http'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-replication'));

const MemPouch = PouchDB.defaults({ adapter: 'memory' });
const HOST = process.env.HOST || '127.0.0.1';
const PORT = parseInt(process.env.PORT || '5984', 10);
// Signs the node's auth keys, so that keys stay valid across restarts of the stand-in.
const SECRET = process.env.STUB_SECRET || 'prirero-stand-in';

// ---------------------------------------------------------------------------------------------
// Sample data
// ---------------------------------------------------------------------------------------------
const SAMPLE_DIR = path.join(__dirname, 'sample');
const readJson = (name) => JSON.parse(fs.readFileSync(path.join(SAMPLE_DIR, name), 'utf8'));
const directory = readJson('directory.json');
const eventInfo = directory.event;
const people = directory.people;
// Event legal requirements of their own, by short code (the app asks for them before activating a code).
const eventLegalByShort = directory.legal.event_requirements_by_shortcode || {};
// The event's documents; "${NODE_URL}" in them becomes this node's URL (for attachment links).
const NODE_URL = `http://${HOST}:${PORT}/node`;
const eventDocs = fs.readdirSync(SAMPLE_DIR)
  .filter((f) => /^docs-.*\.json$/.test(f))
  .sort()
  .reduce((all, f) => all.concat(readJson(f).docs), [])
  .map((doc) => JSON.parse(JSON.stringify(doc).split('${NODE_URL}').join(NODE_URL)));

const evDbName = (eid) => 'dbnode-ev-' + eid;
const evInqDbName = (eid) => 'dbnode-evinq-' + eid;

// ---------------------------------------------------------------------------------------------
// In-memory state of the DS and the node
// ---------------------------------------------------------------------------------------------
const pinTokens = new Map();        // temporary PIN token -> {email, pin, expires, attempts, used}
const invitationTokens = new Map(); // invitation token -> {email, revoked}
const resetTokens = new Map();      // password reset token -> {email, used}
const eventLockResets = new Map();  // event-lock reset token mailed -> pid
const revokedActivations = new Set(); // activation uuids revoked on the node
const activations = new Map();      // activation uuid -> the code it activated
const accounts = new Map();         // email (lower case) -> {email, password}
people.filter((p) => p.password).forEach((p) => accounts.set(p.email.toLowerCase(), { email: p.email, password: p.password }));

const PIN_TTL_MS = 10 * 60 * 1000;
const PIN_MAX_ATTEMPTS = 3;

const newToken = () => crypto.randomBytes(18).toString('hex');
const newUuid = () => crypto.randomUUID().replace(/-/g, '');
const byEmail = (email) => people.filter((p) => p.email && email && p.email.toLowerCase() === String(email).toLowerCase());
const byCode = (code) => people.find((p) => p.actcode === String(code || '').toUpperCase());
const mailbox = [];                 // the mails "sent", newest last (GET /api/v1/stand-in/mailbox?to=)
const mail = (to, subject, text) => { mailbox.push({ to, subject, text }); console.log(`[mail] to=${to} | ${subject} | ${text}`); };

// Auth key = pid.uuid.signature(eid, pid, uuid): checked without a table, revocable by uuid.
function sign(eid, pid, uuid) {
  return crypto.createHmac('sha256', SECRET).update(`${eid}/${pid}/${uuid}`).digest('hex').slice(0, 32);
}
function newAuthKey(eid, pid, uuid) {
  return `${pid}.${uuid}.${sign(eid, pid, uuid)}`;
}
function checkAuthKey(eid, key) {
  const parts = String(key || '').split('.');
  if (parts.length !== 3) return null;
  const [pid, uuid, sig] = parts;
  if (sig !== sign(eid, pid, uuid) || revokedActivations.has(uuid)) return null;
  return { pid, uuid };
}

function nodeUrlOf(req) {
  return `${req.protocol}://${req.get('host')}/node`;
}

function nodeInfo(req, revoked) {
  return { eid: eventInfo.eid, status: 'ok', nodes: [{ instanceurl: nodeUrlOf(req) }], revoke_app_access: !!revoked, stage: eventInfo.stage };
}

function invitationOf(req, person) {
  return {
    actcode: person.actcode,
    eid: eventInfo.eid,
    pid: person.pid,
    name: eventInfo.name,
    start: eventInfo.start,
    end: eventInfo.end,
    timezone: eventInfo.timezone,
    cloudinstance: nodeUrlOf(req),
    category_id: eventInfo.category_id,
    title: eventInfo.title,
    subtitle: eventInfo.subtitle,
    venue: eventInfo.venue,
    stage: eventInfo.stage,
  };
}

// A code with an activation not revoked: its invitation is taken (listed again once the event is removed).
function isActivated(code) {
  return [...activations].some(([uuid, c]) => c === code && !revokedActivations.has(uuid));
}

function invitationsAnswer(req, email) {
  // parent_event asks for the child events of that event: the sample event has none.
  const parent = req.query.parent_event;
  return {
    account: email,
    categories: directory.categories || [],
    invitations: parent && parent !== eventInfo.parent_event ? [] : byEmail(email).filter((p) => !isActivated(p.actcode)).map((p) => invitationOf(req, p)),
    url: '',
  };
}

function passwordScore(password) {
  const pw = String(password || '');
  let score = 0;
  if (pw.length >= 8) score++;
  if (pw.length >= 12) score++;
  if (/[a-z]/.test(pw) && /[A-Z]/.test(pw)) score++;
  if (/[0-9]/.test(pw)) score++;
  if (/[^A-Za-z0-9]/.test(pw)) score++;
  return Math.min(score, 4);
}

const err = (res, status, text, code) => res.status(status).json(code == null ? { error: text } : { error: text, error_code: code });

// A small solid PNG (the event icon), made at start.
function solidPng(size, rgb) {
  const crcTable = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
  });
  const crc = (buf) => {
    let c = 0xffffffff;
    for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
  };
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const c = Buffer.alloc(4); c.writeUInt32BE(crc(td));
    return Buffer.concat([len, td, c]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; ihdr[9] = 2; ihdr[10] = 0; ihdr[11] = 0; ihdr[12] = 0;
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(size * 3).map((_, i) => rgb[i % 3])]);
  const raw = Buffer.concat(Array.from({ length: size }, () => row));
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const EVENT_ICON = solidPng(64, [0x15, 0x65, 0xc0]);

// ---------------------------------------------------------------------------------------------
// The app
// ---------------------------------------------------------------------------------------------
const app = express();
app.disable('x-powered-by');

// The app joins "DS URL" (ending in "/") and "/account/...": collapse the double slashes.
app.use((req, res, next) => {
  const q = req.url.indexOf('?');
  const p = q < 0 ? req.url : req.url.slice(0, q);
  const fixed = p.replace(/\/{2,}/g, '/');
  if (fixed !== p) req.url = fixed + (q < 0 ? '' : req.url.slice(q));
  next();
});
app.use((req, res, next) => {
  res.on('finish', () => console.log(`${req.method} ${req.originalUrl} -> ${res.statusCode}`));
  next();
});

const json = express.json({ limit: '5mb', type: () => true });

// ----------------------------------------- DS ------------------------------------------------
const ds = express.Router();

// Short code (first 3 characters of the activation code) -> the event and its node.
ds.get('/eid/shortcode/:code', (req, res) => {
  // Short code UNR: the event's node is down (its URL answers nothing), for the app's error path.
  if (String(req.params.code).toUpperCase() === 'UNR') return res.json(Object.assign(nodeInfo(req, false), { nodes: [{ instanceurl: `${req.protocol}://${req.hostname}:1/node` }] }));
  // The short codes of legal.event_requirements_by_shortcode (LGL: Dana) are codes of the same event.
  if (String(req.params.code).toUpperCase() !== eventInfo.shortcode && !eventLegalByShort[String(req.params.code).toUpperCase()]) return err(res, 404, 'Unknown event code', 2001);
  res.json(nodeInfo(req, false));
});

// The nearest node of an installed event; a revoked activation is told to drop the event.
ds.get('/eid/:eid', (req, res) => {
  if (req.params.eid !== eventInfo.eid) return err(res, 404, 'Unknown event', 2000);
  const key = req.get('X-Auth-Key');
  const parts = String(key || '').split('.');
  const revoked = key && parts.length === 3 && revokedActivations.has(parts[1]);
  res.json(nodeInfo(req, revoked));
});

// Email activation: mails a 6-digit PIN, answers the temporary token the PIN is checked with.
ds.post('/request-invitations', json, (req, res) => {
  const email = (req.body || {}).email;
  if (!email) return err(res, 400, 'email is required');
  if (byEmail(email).length === 0) return err(res, 404, 'Unknown email', 1707);
  const pin = people.find((p) => p.pin && p.email.toLowerCase() === email.toLowerCase());
  const token = newToken();
  const entry = { email, pin: pin ? pin.pin : String(crypto.randomInt(0, 1000000)).padStart(6, '0'), expires: Date.now() + PIN_TTL_MS, attempts: 0, used: false };
  pinTokens.set(token, entry);
  mail(email, 'Your PIN', entry.pin);
  res.json({ token });
});

// PIN check: wrong PIN 1161, expired or used token 1159, too many wrong PINs 1163.
ds.post('/tokens/invitations/validate', json, (req, res) => {
  const { code, token } = req.body || {};
  const entry = pinTokens.get(token);
  if (!entry || entry.used || entry.expires < Date.now()) return err(res, 400, 'The PIN has expired', 1159);
  if (entry.attempts >= PIN_MAX_ATTEMPTS) return err(res, 400, 'Too many wrong PINs', 1163);
  if (String(code) !== entry.pin) {
    entry.attempts++;
    if (entry.attempts >= PIN_MAX_ATTEMPTS) return err(res, 400, 'Too many wrong PINs', 1163);
    return err(res, 400, 'Wrong PIN', 1161);
  }
  entry.used = true;
  const invitationToken = newToken();
  invitationTokens.set(invitationToken, { email: entry.email, revoked: false });
  res.json({ token: invitationToken });
});

// The invitations an invitation token gives (email PIN or account sign-in).
ds.post('/invitations', json, (req, res) => {
  const entry = invitationTokens.get((req.body || {}).invitationToken);
  if (!entry || entry.revoked) return err(res, 401, 'Invitation token expired');
  res.json(invitationsAnswer(req, entry.email));
});

ds.post('/tokens/invitations/revoke', json, (req, res) => {
  const entry = invitationTokens.get((req.body || {}).token);
  if (!entry) return err(res, 404, 'Unknown token');
  entry.revoked = true;
  res.json({ ok: true });
});

// Accounts
ds.get('/account/exists', (req, res) => {
  res.json({ exists: accounts.has(String(req.query.email || '').toLowerCase()) });
});

ds.post('/account/signin', json, (req, res) => {
  const { email, password } = req.body || {};
  const account = accounts.get(String(email || '').toLowerCase());
  if (!account || account.password !== password) return err(res, 401, 'Wrong email or password');
  const token = newToken();
  invitationTokens.set(token, { email: account.email, revoked: false });
  res.json({ token });
});

ds.post('/account/signup', json, (req, res) => {
  const { email, password } = req.body || {};
  if (!email || !/^[^@\s]+@[^@\s]+$/.test(email)) return res.status(400).json({ ok: false, error: 'invalid_email' });
  if (accounts.has(email.toLowerCase())) return res.status(409).json({ ok: false, error: 'account_exists' });
  if (passwordScore(password) < 2) return res.status(400).json({ ok: false, error: 'weak_password' });
  accounts.set(email.toLowerCase(), { email, password });
  mail(email, 'Your account is ready', 'Sign in with your email and password.');
  res.json({ ok: true });
});

ds.post('/account/password/check', json, (req, res) => {
  res.json({ score: passwordScore((req.body || {}).password) });
});

ds.post('/account/password/reset', json, (req, res) => {
  const b = req.body || {};
  const account = accounts.get(String(b.email || '').toLowerCase());
  if (!account) return res.status(404).json({ ok: false, error: 'unknown_account' });
  const token = newToken();
  resetTokens.set(token, { email: account.email, used: false });
  mail(account.email, 'Reset your password', `${b.scheme || 'prirero'}://password-reset?token=${token}`);
  res.json({ ok: true });
});

ds.post('/account/password/change', json, (req, res) => {
  const { token, newPassword } = req.body || {};
  const entry = resetTokens.get(token);
  if (!entry || entry.used) return res.status(400).json({ ok: false, error: 'invalid_token' });
  if (passwordScore(newPassword) < 2) return res.status(400).json({ ok: false, error: 'weak_password' });
  entry.used = true;
  accounts.get(entry.email.toLowerCase()).password = newPassword;
  res.json({ ok: true });
});

// Legal requirements and documents, of the brandings the stand-in serves (the app's own and
// sso-demo); a document's address is its page here, under the branding asked for.
const legalBrands = [readJson('activation-pages.json').app_branding, 'sso-demo'];
const legalPages = (req, brand) => `${req.protocol}://${req.get('host')}/api/v1/legal/pages/${brand}`;
const withLegalPages = (req, brand, value) => JSON.parse(JSON.stringify(value).split('${LEGAL_PAGES}').join(legalPages(req, brand)));
ds.use(['/legal/requirements/:brand', '/legal/documents/:brand', '/legal/pages/:brand'], (req, res, next) => {
  if (!legalBrands.includes(req.params.brand)) return err(res, 404, 'Unknown branding');
  next();
});
ds.get('/legal/requirements/:brand/:short?', (req, res) => {
  const legal = directory.legal;
  const answer = (requirements) => res.json({ legal_requirements: withLegalPages(req, req.params.brand, requirements) });
  if (req.params.short) {
    const own = eventLegalByShort[String(req.params.short).toUpperCase()];
    if (own) return answer(own);
    if (String(req.params.short).toUpperCase() !== eventInfo.shortcode) return err(res, 404, 'Unknown event code');
    return answer(legal.event_requirements);
  }
  answer(legal.app_requirements);
});

const legalDocs = (req, brand) => {
  const links = {};
  directory.legal.documents.forEach((d) => { links[`${legalPages(req, brand)}/${d.page}`] = d.html; });
  return { list_of_links: links, list_of_pdf: {} };
};
ds.get('/legal/documents/:brand/cache-all', (req, res) => {
  const body = JSON.stringify(legalDocs(req, req.params.brand));
  const etag = '"' + crypto.createHash('sha1').update(body).digest('hex') + '"';
  if (req.get('If-None-Match') === etag) return res.status(304).end();
  res.set('ETag', etag).type('application/json').send(body);
});
ds.get('/legal/documents/:brand/event-list', (req, res) => {
  res.json({ url: `${legalPages(req, req.params.brand)}/event-list.html` });
});
ds.get('/legal/pages/:brand/:page', (req, res) => {
  const doc = directory.legal.documents.find((d) => d.page === req.params.page);
  if (!doc) return err(res, 404, 'Unknown legal page');
  res.type('text/html').send(doc.html.en);
});

// App-lock recovery mail: the token is the RSA-encrypted reset message, base64.
ds.post('/app-lock/:brand/reset', json, (req, res) => {
  const token = String((req.body || {}).token || '').replace(/\s+/g, '');
  if (!token || !/^[A-Za-z0-9+/]+=*$/.test(token) || Buffer.from(token, 'base64').length < 64) {
    return err(res, 400, 'Invalid token');
  }
  mail('(the address inside the encrypted token)', 'Reset your app code', `branding ${req.params.brand}`);
  res.json({ ok: true });
});

// Form endpoints of the activation pages (relative to the DS URL).
// Public login: registers the attendee and answers the activation link (code after "?").
ds.post('/forms/public-login', json, (req, res) => {
  const form = req.body || {};
  if (!form.email || !form.first_name || !form.last_name) return err(res, 400, 'Missing form fields');
  if (!/^[^@\s]+@[^@\s]+$/.test(form.email)) return err(res, 400, 'Invalid email address');
  let person = byEmail(form.email)[0];
  if (!person) {
    const n = people.length + 1;
    person = {
      pid: `p${n}`, fname: form.first_name, lname: form.last_name, email: form.email,
      actcode: `${eventInfo.shortcode}${String(100000 + n * 7919).slice(-6)}`, access: true,
    };
    people.push(person);
    addPersonDoc(person).catch((e) => console.error(e));
  }
  const link = `${req.get('scheme') || 'prirero'}://act?${person.actcode}`;
  mail(person.email, 'Your event code', link);
  res.json({ url: link });
});

// Third-party login: the account's user name and password, answered with its invitations.
ds.post('/forms/third-party-login', json, (req, res) => {
  const { username, password } = req.body || {};
  const account = accounts.get(String(username || '').toLowerCase());
  if (!account || account.password !== password) return err(res, 401, 'Wrong user name or password');
  res.json(Object.assign({ account_name: account.email }, invitationsAnswer(req, account.email)));
});

// The stand-in's mail reader: the mails sent to an address (a reset link is read from its mail).
ds.get('/stand-in/mailbox', (req, res) => {
  res.json(mailbox.filter((m) => String(m.to).toLowerCase() === String(req.query.to || '').toLowerCase()));
});

// Single sign-on identity provider: its sign-in page, then back to the app with the account's code
// (<scheme>://act?CODE, as the public form's answer).
ds.get('/sso/login', (req, res) => {
  res.type('text/html').send(`<html><body><form method="post"><input type="hidden" name="scheme" value="${String(req.query.scheme || 'prirero').replace(/[^A-Za-z0-9+.-]/g, '')}">`
    + '<input name="email"><input name="password" type="password"><button>Sign in</button></form></body></html>');
});
ds.post('/sso/login', express.urlencoded({ extended: false }), (req, res) => {
  const b = req.body || {};
  const account = accounts.get(String(b.email || '').toLowerCase());
  const person = account && account.password === b.password ? byEmail(account.email)[0] : null;
  if (!person) return res.status(401).type('text/html').send('<html><body>Wrong email or password</body></html>');
  res.redirect(302, `${String(b.scheme || req.query.scheme || 'prirero')}://act?${person.actcode}`);
});

// ----------------------------------------- App service ---------------------------------------
// Branding sso-demo: its only activation page is single sign-on.
ds.get('/appservice/branding/sso-demo/activation-pages', (req, res) => {
  const answer = readJson('activation-pages.json').pages_answer;
  answer.pages = [{ type: 'sso', title: 'activation.sso_login_screen.title', text: 'activation.sso_login_screen.text',
    endpoint: `${req.protocol}://${req.get('host')}/api/v1/sso/login` }];
  answer.universal_app_mode = false;
  res.json(withLegalPages(req, 'sso-demo', answer));
});
// The app's own branding (a universal app: its landing page offers the universal login, where a
// branding is typed in). A branding that doesn't exist: 404 (BrandingManagerImpl takes only 200).
ds.get('/appservice/branding/:brand/activation-pages', (req, res) => {
  const pages = readJson('activation-pages.json');
  if (req.params.brand !== pages.app_branding) return err(res, 404, 'Unknown branding');
  res.json(withLegalPages(req, req.params.brand, pages.pages_answer));
});

app.use('/api/v1', ds);

// ----------------------------------------- Node API ------------------------------------------
const node = express.Router();

function requireEvent(req, res, next) {
  if (req.params.eid !== eventInfo.eid) return err(res, 404, 'Unknown event', 2104);
  next();
}
function requireAuth(req, res, next) {
  const who = checkAuthKey(req.params.eid || eventInfo.eid, req.get('X-Auth-Key') || req.query.auth_key);
  if (!who) return err(res, 401, 'Missing or wrong X-Auth-Key');
  req.who = who;
  next();
}

function manifestOk(m) {
  return m && typeof m === 'object' && !Array.isArray(m);
}

node.post('/api/v1/eid/:eid/activation', json, requireEvent, (req, res) => {
  const b = req.body || {};
  if (!manifestOk(b.app_manifest)) return err(res, 412, 'app_manifest missing or not an object', 2103);
  const person = byCode(b.code);
  if (!person) return err(res, 401, 'Unknown activation code', 2100);
  if (b.pax_field) {
    const value = person[b.pax_field];
    if (value == null || String(value).toLowerCase() !== String(b.pax_value || '').toLowerCase()) {
      return err(res, 403, 'The information does not match the code', 2105);
    }
  }
  if (person.blockers && b.agreed_blockers !== true) return res.json({ blockers: person.blockers });
  const uuid = newUuid();
  activations.set(uuid, person.actcode);
  res.json({
    eid: eventInfo.eid,
    pid: person.pid,
    auth_key: newAuthKey(eventInfo.eid, person.pid, uuid),
    private_key: crypto.createHash('sha256').update(`${SECRET}/private/${person.pid}`).digest('hex'),
    activation_uuid: uuid,
    kickbacks: eventInfo.kickbacks,
    before_starts: [],
    manifest: eventInfo.manifest,
    replsettings: eventInfo.replsettings,
    'mixpanel-pid': person.pid,
  });
});

node.post('/api/v1/eid/:eid/activation-auth', json, requireEvent, (req, res) => {
  const person = byCode((req.body || {}).code);
  if (!person) return err(res, 401, 'Unknown activation code', 2100);
  res.json({ auth_key: newAuthKey(eventInfo.eid, person.pid, newUuid()) });
});

node.post('/api/v1/eid/:eid/manifest', json, requireEvent, requireAuth, (req, res) => {
  if (!manifestOk((req.body || {}).app_manifest)) return err(res, 412, 'app_manifest missing or not an object', 2103);
  res.json({ eid: eventInfo.eid, manifest: eventInfo.manifest });
});

// Server-side app scripts: answers {status: "ok"|"error", response}.
const nodeScripts = {
  'event-access-validation/event-access-restrictions': (params) => {
    const person = people.find((p) => p.pid === (params || {}).pid);
    if (person && person.access !== false) return { status: 'ok', response: {} };
    return { status: 'error', response: { message: directory.access_denied_message } };
  },
  'sample/echo': (params, who) => ({ status: 'ok', response: { params: params || {}, pid: who.pid } }),
  // Event-lock recovery (the app script event_lock/event_lock_info): mails the attendee the reset
  // link with the token the app keeps for it; each token is mailed once.
  'event_lock/reset_mail': (params, who) => {
    const p = params || {};
    const person = people.find((x) => x.pid === who.pid);
    if (!p.resetToken || p.paxId !== who.pid || !person || !person.email) {
      return { status: 'error', response: { message: 'No event code to reset for this attendee' } };
    }
    if (eventLockResets.has(p.resetToken)) return { status: 'error', response: { message: 'This reset was already sent' } };
    eventLockResets.set(p.resetToken, who.pid);
    mail(person.email, 'Reset your event code', `prirero://resetLock?token=${encodeURIComponent(p.resetToken)}`);
    return { status: 'ok', response: { sent: true, to: person.email } };
  },
};
node.post('/api/v1/eid/:eid/appscripts/*', json, requireEvent, requireAuth, (req, res) => {
  const script = nodeScripts[req.params[0]];
  if (!script) return res.status(404).json({ status: 'error', response: 'Unknown app script ' + req.params[0] });
  res.json(script((req.body || {}).params, req.who));
});

node.get('/api/v1/eid/:eid/push_notifications/:id', requireEvent, requireAuth, (req, res, next) => {
  evDb.get(req.params.id).then((doc) => {
    if (doc.fp_type !== 'push_notification') return err(res, 404, 'not_found');
    res.json(doc);
  }).catch(() => err(res, 404, 'not_found'));
});

// Busy slots of people between start_time and end_time (epoch seconds), from the meeting docs.
node.post('/api/v1/eid/:eid/appointment/busyslots', json, requireEvent, requireAuth, (req, res, next) => {
  const b = req.body || {};
  const wanted = new Set((b.people || []).map((p) => (typeof p === 'object' ? p.pid || p._id || p.id : p)));
  evDb.allDocs({ include_docs: true }).then((all) => {
    const slots = all.rows.map((r) => r.doc)
      .filter((d) => d.fp_type === 'meeting' && d.start < (b.end_time || Infinity) && d.end > (b.start_time || 0))
      .map((d) => {
        const busy = (d.attendees || []).filter((a) => wanted.has(a));
        return { start_time: d.start, end_time: d.end, busy_people: busy, persons_available: wanted.size - busy.length };
      });
    res.json({ busy_slots: slots });
  }).catch(next);
});

// Questions and votes are stored in the event database, so they replicate back to the app.
node.post('/api/v1/eid/:eid/tagcloud/cloudentry', json, requireEvent, requireAuth, (req, res, next) => {
  const doc = Object.assign({}, req.body, { _id: 'cloudentry-' + newUuid(), fp_type: 'cloudentry', fp_owner: req.who.pid, created: Math.floor(Date.now() / 1000) });
  evDb.put(doc).then((r) => res.status(201).json({ ok: true, id: r.id })).catch(next);
});

node.post('/api/v1/eid/:eid/voting/votingballot', json, requireEvent, requireAuth, (req, res, next) => {
  const b = req.body || {};
  if (!b.interactivesessionid || b.castvalue == null) return err(res, 400, 'interactivesessionid and castvalue are required');
  evDb.get(b.interactivesessionid).then(() => {
    const doc = { _id: `votingballot-${b.interactivesessionid}-${req.who.pid}`, fp_type: 'votingballot', fp_owner: req.who.pid,
      interactivesessionid: b.interactivesessionid, castvalue: b.castvalue, created: Math.floor(Date.now() / 1000) };
    return evDb.get(doc._id).then((old) => { doc._rev = old._rev; }, () => {}).then(() => evDb.put(doc))
      .then((r) => res.status(201).json({ ok: true, id: r.id }));
  }, () => err(res, 404, 'Unknown interactive session')).catch(next);
});

node.get('/api/v1/nodeidentity', (req, res) => {
  res.json({ status: 'ok', name: 'stand-in node', version: '1.0.0', events: [eventInfo.eid] });
});

// Attendee names and the event icon, with or without /api/v1 before /eid.
function participantName(req, res) {
  const person = people.find((p) => p.pid === req.params.pid);
  if (req.params.eid !== eventInfo.eid || !person) return err(res, 404, 'not_found');
  res.json({ fname: person.fname, lname: person.lname });
}
function eventIcon(req, res) {
  if (req.params.eid !== eventInfo.eid) return err(res, 404, 'not_found');
  res.type('image/png').send(EVENT_ICON);
}
node.get(['/eid/:eid/pid/:pid/participant-name', '/api/v1/eid/:eid/pid/:pid/participant-name'], participantName);
node.get(['/eid/:eid/event-icon', '/api/v1/eid/:eid/event-icon'], eventIcon);
// Attendee search (search navs): the people whose name or company holds q, as a JSON array.
node.get('/api/v1/eid/:eid/search/persons', requireEvent, requireAuth, (req, res) => {
  const q = String(req.query.q || '').toLowerCase();
  res.json(people.filter((p) => q && `${p.fname} ${p.lname} ${p.company || ''}`.toLowerCase().includes(q))
    .map((p) => ({ _id: p.pid, fp_type: 'person', fname: p.fname, lname: p.lname, company: p.company || '' })));
});

// Removing the event from the app revokes its activation: the auth key stops working.
node.post('/:eid/revoke-activation', requireEvent, (req, res) => {
  const who = checkAuthKey(req.params.eid, req.get('X-Auth-Key'));
  if (!who) return err(res, 401, 'Missing or wrong X-Auth-Key');
  revokedActivations.add(who.uuid);
  res.json({ ok: true });
});

// Live slides (a document nav's "slidesession", polled by the slides and by the vote screen they open):
// the session's state is the doc slidesession-{id} of the event database, {mode: "slide"|"polling",
// slideindex (1-based), polling: {question_id}}, updated by whoever presents. The question id names
// an interactive session doc, which the answer carries as polling.interactivesession_doc.
node.get('/_fphandler/api/v1/eid/:eid/slidesession/:id/slide', requireEvent, requireAuth, (req, res, next) => {
  evDb.get('slidesession-' + req.params.id).then((s) => {
    const answer = { mode: s.mode, slideindex: s.slideindex };
    const q = s.polling && s.polling.question_id;
    if (!q) return res.json(answer);
    answer.polling = { question_id: q };
    return evDb.get(q).then((doc) => { answer.polling.interactivesession_doc = doc; }, () => {}).then(() => res.json(answer));
  }, () => err(res, 404, 'Unknown slide session')).catch(next);
});

node.use('/api', (req, res) => err(res, 404, 'not_found'));

// ----------------------------------------- Node databases ------------------------------------
// express-pouchdb serves the CouchDB protocol; only the event's databases, with a valid key.
const pouchApp = expressPouchDB(MemPouch, {
  mode: 'minimumForPouchDB',
  overrideMode: { include: ['routes/list', 'routes/show', 'routes/ddoc-info'] },
  logPath: path.join(require('os').tmpdir(), 'prirero-stub-pouch.log'),
});
function dbGuard(req, res, next) {
  if (req.path === '/' || req.path === '') return next();
  const db = decodeURIComponent(req.path.split('/')[1] || '');
  const m = /^dbnode-ev(?:inq)?-(.+)$/.exec(db);
  if (!m || m[1] !== eventInfo.eid) return err(res, 403, 'forbidden');
  if (!checkAuthKey(m[1], req.get('X-Auth-Key') || req.query.auth_key)) return err(res, 401, 'Missing or wrong X-Auth-Key');
  if (req.method === 'DELETE' && req.path.split('/').filter(Boolean).length === 1) return err(res, 403, 'forbidden');
  next();
}
node.use('/_db', dbGuard, pouchApp);
node.use('/', dbGuard, pouchApp);

app.use('/node', node);
// The app's PrireRoServer keeps only the node URL's scheme, host and port: the event databases
// are also served at the root (/dbnode-ev-{eid}), as on a node of its own.
app.use((req, res, next) => (/^\/dbnode-ev(inq)?-/.test(req.path) ? node(req, res, next) : next()));

app.use((req, res) => err(res, 404, 'not_found'));
app.use((e, req, res, next) => {
  console.error(e);
  err(res, e.status || 500, e.message || 'internal error');
});

// ---------------------------------------------------------------------------------------------
// Start: load the sample event into its databases, then listen on HOST only.
// ---------------------------------------------------------------------------------------------
const evDb = new MemPouch(evDbName(eventInfo.eid));
const evInqDb = new MemPouch(evInqDbName(eventInfo.eid));

function personDoc(p) {
  return { _id: p.pid, fp_type: 'person', fname: p.fname, lname: p.lname, email: p.email, company: p.company || '', position: p.position || '' };
}
function addPersonDoc(p) {
  return evDb.put(personDoc(p));
}

async function load() {
  const docs = eventDocs.concat(people.map(personDoc));
  const result = await evDb.bulkDocs(docs);
  const failed = result.filter((r) => r.error);
  if (failed.length) throw new Error('Sample docs not loaded: ' + JSON.stringify(failed));
  await evInqDb.info();
  console.log(`Loaded ${docs.length} docs into ${evDbName(eventInfo.eid)}`);
}

load().then(() => {
  app.listen(PORT, HOST, () => {
    console.log(`Stand-in servers on http://${HOST}:${PORT}`);
    console.log(`  DS and app service base URL: http://${HOST}:${PORT}/api/v1/`);
    console.log(`  Node URL (answered by the DS): http://${HOST}:${PORT}/node`);
  });
}).catch((e) => {
  console.error(e);
  process.exit(1);
});
