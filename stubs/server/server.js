// Stand-in backend (no packages): the app's /svc API, login and FAQ pages, images, the chat SDK's /v1 API, Stripe tokens and Parse.
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');

const PORT = +process.env.PORT || 8089, DAY = 86400000;
const D = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const IMG = path.join(__dirname, 'img');
const now = () => Math.floor(Date.now() / 1000);
const hex = n => crypto.randomBytes(n).toString('hex');
const uploads = {}, appUsers = {}, parseObjs = {}, verifies = {};
let nextPost = 1, nextVerify = 1;
const T0 = now();
for (const a of D.accounts) for (const p of a.posts) {
  p.timestamp = T0 + Math.round(p.hours * 3600); delete p.hours; nextPost = Math.max(nextPost, p.id + 1);
}

// ---- helpers
function send(res, code, body, type = 'application/json', headers = {}) {
  res.writeHead(code, Object.assign({'Content-Type': type}, headers));
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}
const fail = (res, code, msg) => send(res, code, {status: code, error: msg});
const base = req => 'http://' + (req.headers.host || '127.0.0.1:' + PORT);
const imgUrl = (req, name) => base(req) + '/img/' + name;
const esc = s => String(s || '').replace(/[&<>"]/g, c => '&#' + c.charCodeAt(0) + ';');
function account(res, token) {
  const a = token && D.accounts.find(x => x.token === token);
  if (!a) fail(res, token ? 401 : 400, token ? 'invalid token' : 'missing token');
  return a;
}

function parseBody(req, buf) {
  const ct = req.headers['content-type'] || '';
  if (ct.includes('multipart/form-data')) return multipart(buf, ct);
  if (ct.includes('json')) { try { return JSON.parse(buf.toString('utf8') || '{}'); } catch (e) { return {}; } }
  return Object.fromEntries(new URLSearchParams(buf.toString('utf8')));
}

// Fields become strings, files {filename, type, data}.
function multipart(buf, ct) {
  const boundary = '--' + ct.split('boundary=')[1].replace(/"/g, ''), out = {};
  for (const part of buf.toString('latin1').split(boundary).slice(1, -1)) {
    const i = part.indexOf('\r\n\r\n'), head = part.slice(0, i), body = Buffer.from(part.slice(i + 4, -2), 'latin1');
    const name = /; name="([^"]*)"/.exec(head), file = /filename="([^"]*)"/.exec(head), type = /Content-Type:\s*(\S+)/i.exec(head);
    if (name) out[name[1]] = file ? {filename: file[1], type: type ? type[1] : 'application/octet-stream', data: body} : body.toString('utf8');
  }
  return out;
}

function store(file, stem) {
  const ext = (/\.(\w+)$/.exec(file.filename) || [, 'png'])[1], name = stem + '.' + ext;
  uploads[name] = {type: file.type, data: file.data};
  return name;
}

// ---- app API (/svc)
function userInfo(req, a) {
  const followers = a.followers, following = a.following, history = a.history.concat(followers.length);
  const user = id => { const u = D.users[id]; return {username: u.username, name: u.name, picture: imgUrl(req, u.picture), ig_id: id}; };
  return {response: {
    info: {id: a.id, username: a.username, full_name: a.full_name, profile_picture: imgUrl(req, a.picture)},
    isPro: a.isPro, valid: a.valid, verified: a.verified,
    active: followers.map(user),
    unfollowers: a.former_followers.filter(id => !followers.includes(id)).map(user),
    user_doesnt_follow_back: followers.filter(id => !following.includes(id)).map(user), // fans: followers not followed back
    doesnt_follow_back_user: following.filter(id => !followers.includes(id)).map(user), // followed but not following back
    following,
    followers: history.map((n, i) => ({followers: n, timestamp: Date.now() - (history.length - 1 - i) * DAY}))
  }};
}

// A scheduled post whose time has come counts as posted; history is everything past or done.
const statusOf = p => p.status === 1 && p.timestamp <= now() ? 3 : p.status;
const inHistory = p => p.timestamp <= now() || p.status >= 3;
const postJson = (req, p) => ({id: p.id, caption: p.caption, image: imgUrl(req, p.image), timestamp: p.timestamp, status: statusOf(p)});

function svc(req, res, p, q, b) {
  if (p === '/svc/user_info') { const a = account(res, q.get('access_token')); return a && send(res, 200, userInfo(req, a)); }
  if (p === '/svc/posts/scheduled') {
    const a = account(res, q.get('access_token')); if (!a) return;
    const hist = q.get('history') === 'true';
    const posts = a.posts.filter(x => inHistory(x) === hist).sort((x, y) => hist ? y.timestamp - x.timestamp : x.timestamp - y.timestamp);
    return send(res, 200, {response: {posts: posts.map(x => postJson(req, x))}});
  }
  if (p === '/svc/user/verify/poll') {
    const a = account(res, q.get('token')); if (!a) return;
    // An expired Instagram session answers 403 until the account logs in again.
    if (a.session_expired) return send(res, 200, {status: 403});
    const v = verifies[a.id];
    if (!v) return fail(res, 404, 'no verification request');
    // First poll: pending; second: the result, under a new verify_id so the app acts on it.
    if (++v.polls < 2) return send(res, 200, {status: 200, response: {verify_id: v.id * 2, msg: 'pending'}});
    if (!a.verify_fails) a.verified = true;
    return send(res, 200, {status: 200, response: {verify_id: v.id * 2 + 1, msg: String(!a.verify_fails)}});
  }
  if (req.method !== 'POST') return fail(res, 404, 'not found');
  const a = account(res, b.token); if (!a) return;
  if (p === '/svc/follow' || p === '/svc/unfollow') {
    if (!D.users[b.id]) return fail(res, 404, 'unknown user');
    a.following = a.following.filter(x => x !== b.id);
    if (p === '/svc/follow') a.following.push(b.id);
    return send(res, 200, {status: 200, response: {following: a.following}});
  }
  if (p === '/svc/user/verify') {
    const v = verifies[a.id] = {id: nextVerify++, polls: 0};
    return send(res, 200, {status: 200, response: {verify_id: v.id * 2, msg: 'pending'}});
  }
  if (p === '/svc/posts/schedule') {
    if (!a.verified) return fail(res, 403, 'account not verified');
    if (!b.file || !b.file.data || isNaN(parseInt(b.post_epoch))) return fail(res, 400, 'file and post_epoch required');
    const post = {id: nextPost++, caption: b.caption || '', timestamp: parseInt(b.post_epoch), status: 1};
    post.image = store(b.file, 'upload-' + post.id);
    a.posts.push(post);
    return send(res, 200, {status: 200, response: {post: postJson(req, post)}});
  }
  const post = a.posts.find(x => String(x.id) === String(p === '/svc/posts/delete' ? b.id : b.post_id));
  if (!post) return fail(res, 404, 'unknown post');
  if (p === '/svc/posts/delete') {
    a.posts.splice(a.posts.indexOf(post), 1);
    return send(res, 200, {status: 200, response: {deleted: post.id}});
  }
  if (p === '/svc/posts/edit' || p === '/svc/posts/reschedule') {
    if (p === '/svc/posts/edit' && inHistory(post)) return fail(res, 409, 'post is no longer scheduled');
    if (p === '/svc/posts/reschedule' && post.status < 4) return fail(res, 409, 'only failed posts can be rescheduled');
    if (isNaN(parseInt(b.post_epoch))) return fail(res, 400, 'post_epoch required');
    Object.assign(post, {caption: b.caption || '', timestamp: parseInt(b.post_epoch), status: 1});
    return send(res, 200, {status: 200, response: {post: postJson(req, post)}});
  }
  fail(res, 404, 'not found');
}

// ---- pages
const page = (title, body) => `<!doctype html><html><head><meta name="viewport" content="width=device-width"><title>${title}</title></head>` +
  `<body style="font-family:sans-serif;margin:24px;color:#222"><h2>${title}</h2>${body}</body></html>`;
const loginPage = (why, user) => page('Log in', (why ? `<p style="color:#c00">${why}</p>` : '') +
  `<form method="post" action="/login"><p><input name="username" placeholder="Username" value="${esc(user)}"></p>` +
  `<p><input name="password" type="password" placeholder="Password"></p><p><button type="submit">Log in</button></p></form>`);
const FAQ = [
  ['How do I schedule a post?', 'Tap the plus button, pick a photo, edit it, write a caption and choose a time, then save.'],
  ['Why do I have to verify my account?', 'Before the first scheduled post we check that we may post for you. If it fails, open Instagram and accept the request.'],
  ['What happens to a failed post?', 'It shows in the history with the reason. Tap it to reschedule.'],
  ['What are fans and non-followers?', 'Fans follow you but you do not follow them back; non-followers are accounts you follow that do not follow you.'],
  ['How do I remove an account?', 'Swipe its row in the account list and tap remove.']];

// ---- chat SDK (/v1) and operator
function chatUser(res, id) {
  const u = appUsers[id];
  if (!u) send(res, 404, {error: {code: 'not_found', description: 'appUser not found'}});
  return u;
}
function addMessage(u, m) {
  m = Object.assign({_id: hex(12), received: Date.now() / 1000}, m);
  u.conversation.messages.push(m);
  if (m.role === 'appMaker') u.conversation.unreadCount++; else u.appUser.conversationStarted = true;
  return m;
}
const messageList = (u, m) => ({message: m, messages: [m], conversation: {_id: u.conversation._id, unreadCount: u.conversation.unreadCount}});
const declined = res => send(res, 402, {error: {type: 'card_error', code: 'card_declined', message: 'Your card was declined.'}});

function chat(req, res, p, b) {
  if (p === '/v1/tokens' && req.method === 'POST') return declined(res);
  if (p === '/v1/init' && req.method === 'POST') {
    const device = b.device || {};
    let u = Object.values(appUsers).find(x => b.userId ? x.appUser.userId === b.userId : !x.appUser.userId && x.deviceId === device.id);
    if (!u) {
      const id = hex(12);
      u = appUsers[id] = {deviceId: device.id, events: [], pushTokens: {},
        appUser: {_id: id, userId: b.userId || null, properties: {}, conversationStarted: false},
        conversation: {_id: hex(12), appUserId: id, unreadCount: 0, messages: []}};
    }
    return send(res, 200, {appUser: u.appUser, app: {_id: 'stand-in-app', name: 'Support'}});
  }
  const m = /^\/v1\/appusers\/([^/]+)(\/.*)?$/.exec(p);
  if (!m) return send(res, 404, {error: {code: 'not_found'}});
  const u = chatUser(res, m[1]); if (!u) return;
  const key = req.method + ' ' + (m[2] || '');
  if (key === 'PUT ') { Object.assign(u.appUser, b, {_id: u.appUser._id}); return send(res, 200, u.appUser); }
  if (key === 'GET /conversation') return send(res, 200, {conversation: u.conversation}, 'application/json', {'Poll-Interval': '3'});
  if (key === 'POST /conversation/messages') {
    const msg = addMessage(u, {text: b.text, role: 'appUser', authorId: b.authorId || u.appUser._id, payload: b.payload, metadata: b.metadata});
    return send(res, 201, messageList(u, msg));
  }
  if (key === 'POST /conversation/images') {
    if (!b.source || !b.source.data) return send(res, 400, {error: {code: 'bad_request', description: 'source required'}});
    const id = hex(12), url = imgUrl(req, store(b.source, 'chat-' + id));
    return send(res, 201, messageList(u, addMessage(u, {_id: id, text: url, mediaUrl: url, mediaType: b.source.type, role: 'appUser', authorId: u.appUser._id})));
  }
  if (key === 'POST /conversation/postback') {
    const known = u.conversation.messages.some(x => (x.actions || []).some(ac => ac._id === b.actionId));
    return known ? send(res, 200, {}) : send(res, 404, {error: {code: 'not_found', description: 'action not found'}});
  }
  if (key === 'POST /conversation/read') { u.conversation.unreadCount = 0; return send(res, 200, {}); }
  if (key === 'POST /events') { u.events.push(b.name); return send(res, 201, {conversationUpdated: false}); }
  if (key === 'POST /pushToken') { u.pushTokens[b.deviceId] = b.token; return send(res, 200, {}); }
  if (key === 'GET /stripe/customer') return send(res, 200, {card: null});
  if (key === 'POST /stripe/customer' || key === 'POST /stripe/transaction') return declined(res);
  send(res, 404, {error: {code: 'not_found'}});
}

function operator(req, res, p, b) {
  if (p === '/operator/conversations') return send(res, 200, Object.values(appUsers).map(u =>
    ({appUserId: u.appUser._id, userId: u.appUser.userId, conversationId: u.conversation._id, events: u.events, messages: u.conversation.messages})));
  if (p === '/operator/reply' && req.method === 'POST') {
    const u = Object.values(appUsers).find(x => x.appUser._id === b.appUserId || (b.userId && x.appUser.userId === b.userId) || x.conversation._id === b.conversationId);
    if (!u) return fail(res, 404, 'unknown conversation');
    if (!b.text) return fail(res, 400, 'text required');
    const actions = [].concat(b.actions || []).map(ac => Object.assign({_id: hex(12)}, ac));
    return send(res, 201, {message: addMessage(u, Object.assign({text: b.text, role: 'appMaker', authorId: 'operator', name: b.name || 'Support'}, actions.length ? {actions} : {}))});
  }
  fail(res, 404, 'not found');
}

// ---- Parse
function parseApi(req, res, p, b) {
  const c = /^\/parse\/classes\/(\w+)(?:\/(\w+))?$/.exec(p);
  if (p === '/parse/batch') return send(res, 200, (b.requests || []).map(r => ({success: parseObject(r.method, '/parse' + r.path.replace(/^\/(1|parse)/, ''), r.body || {})})));
  if (!c) return send(res, 200, {});
  const r = parseObject(req.method, p, b);
  return r ? send(res, req.method === 'POST' ? 201 : 200, r) : send(res, 404, {code: 101, error: 'object not found'});
}
function parseObject(method, p, b) {
  const c = /^\/parse\/classes\/(\w+)(?:\/(\w+))?$/.exec(p); if (!c) return {};
  const t = new Date().toISOString(), key = c[1] + '/' + c[2];
  if (method === 'POST') { const id = hex(5); parseObjs[c[1] + '/' + id] = Object.assign({}, b, {objectId: id, createdAt: t}); return {objectId: id, createdAt: t}; }
  if (method === 'PUT') { parseObjs[key] = Object.assign(parseObjs[key] || {objectId: c[2], createdAt: t}, b, {updatedAt: t}); return {updatedAt: t}; }
  if (method === 'DELETE') { delete parseObjs[key]; return {}; }
  return parseObjs[key];
}

// ---- server
http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const u = new URL(req.url, 'http://x'), p = u.pathname;
    console.log(req.method, p);
    try {
      const b = req.method === 'GET' ? {} : parseBody(req, Buffer.concat(chunks));
      if (p.startsWith('/svc/')) return svc(req, res, p, u.searchParams, b);
      if (p.startsWith('/v1/')) return chat(req, res, p, b);
      if (p.startsWith('/operator/')) return operator(req, res, p, b);
      if (p.startsWith('/parse/')) return parseApi(req, res, p, b);
      if (p === '/login' && req.method === 'GET') return send(res, 200, loginPage(''), 'text/html');
      if (p === '/login' && req.method === 'POST') {
        const a = D.accounts.find(x => x.login === b.username);
        if (!a || a.password !== b.password) return send(res, 401, loginPage(a ? 'Wrong password.' : 'Unknown username.', b.username), 'text/html');
        // The expired session (met by a verification) is renewed by this login.
        if (verifies[a.id]) a.session_expired = false;
        return send(res, 302, '', 'text/plain', {Location: base(req) + '/auth/callback#access_token=' + a.token});
      }
      if (p === '/auth/callback') return send(res, 200, page('Logged in', '<p>You can return to the app.</p>'), 'text/html');
      if (p === '/faq') return send(res, 200, page('FAQ', FAQ.map(([q, a]) => `<h4>${q}</h4><p>${a}</p>`).join('')), 'text/html');
      if (p.startsWith('/img/')) {
        const name = path.basename(decodeURIComponent(p)), up = uploads[name];
        if (up) return send(res, 200, up.data, up.type);
        return fs.readFile(path.join(IMG, name), (e, data) => e ? fail(res, 404, 'no image') : send(res, 200, data, 'image/png'));
      }
      fail(res, 404, 'not found');
    } catch (e) {
      console.error(e);
      fail(res, 500, 'server error');
    }
  });
}).listen(PORT, '127.0.0.1', () => console.log('stand-in server on http://127.0.0.1:' + PORT));
