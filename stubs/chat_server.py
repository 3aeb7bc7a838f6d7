#!/usr/bin/env python3
"""Stand-in for the chat app's server, written from the app's callers (UserFunctions and the screens
that read its replies, FriendTalkActivity's and ProfileActivity's uploads, the push protocol in
README.md). Not the real server, which can't be had.

  python3 stubs/chat_server.py --port HTTP --smtp-port SMTP --mqtt-port MQTT --data DIR

- HTTP on 127.0.0.1:HTTP: form POSTs to .../api/ (or .../api/index.php), `tag` names the operation,
  the reply is one JSON object (error 0 = ok, error_msg). Multipart uploads to .../api/api.php.
  Stored files are served at /uploads/<name>.
- MQTT client of the broker at 127.0.0.1:MQTT (mosquitto, started separately): publishes the push
  events to scrbk/<uid> and follows the app's status publishes on scrbk/status/+.
- SMTP on 127.0.0.1:SMTP: accepts mail (AUTH PLAIN/LOGIN taken, no STARTTLS), stores DIR/mail/<n>.eml.
State lives in memory and in DIR/state.json; uploads in DIR/uploads, the error log in DIR/error_log.txt.
Times are UTC ("yyyy-MM-dd HH:mm:ss"), so server_gmt_offset is 0. Prints `ready` when listening.
"""
import argparse, base64, json, os, random, re, socket, socketserver, struct, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit
import mimetypes

GMT_OFFSET = 0
USER_FIELDS = ("name", "email", "password", "msisdn", "visible", "web", "bio", "save_pass", "notif",
               "created_at", "updated_at", "public_email", "phone_number", "web_address", "gender",
               "birth_date", "occupation", "about_me", "image_path", "vibration", "sound_file",
               "chat_background_image")
PROFILE_FIELDS = ("name", "public_email", "phone_number", "web_address", "gender", "birth_date",
                  "occupation", "about_me")
FRIEND_FIELDS = ("uid", "name", "email", "rejected") + PROFILE_FIELDS[1:] + ("image_path",)
NOT_UPDATABLE = ("email", "created_at", "updated_at")
UPLOAD_TAGS = ("image_profile_upload", "upload_user_attachment")


# Push protocol (README.md): the one place the payload is built.
def push_topic(uid):
    return "scrbk/" + uid


def push_payload(kind, sender, text):
    """kind: "newmessage" | "newfriend"; sender: the sending user's record."""
    return json.dumps({"type": kind, "sender": sender["email"], "name": sender["name"], "text": text})


STATUS_TOPIC = "scrbk/status/+"   # payload "3" = signed out, anything else = online


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime())


class Store:
    def __init__(self, data):
        self.data, self.lock = data, threading.RLock()
        self.path = os.path.join(data, "state.json")
        self.online = {}   # uid -> bool, memory only
        self.s = {"next_uid": 1, "next_mid": 1, "users": {}, "friends": {}, "messages": []}
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.s = json.load(f)

    def save(self):
        with open(self.path + ".tmp", "w") as f:
            json.dump(self.s, f)
        os.replace(self.path + ".tmp", self.path)

    def user(self, uid):
        return self.s["users"].get(uid)

    def by_email(self, email):
        return next((u for u in self.s["users"].values() if u["email"].lower() == (email or "").lower()), None)

    def friends(self, uid):
        return self.s["friends"].setdefault(uid, {})

    def friend_record(self, owner, f):
        rec = {k: f.get(k, "") for k in FRIEND_FIELDS}
        rec["rejected"] = self.friends(owner)[f["uid"]]
        return rec


def ok(**kw):
    return dict(error=0, success=1, **kw)


def fail(msg, code=1):
    return {"error": code, "success": 0, "error_msg": msg}


class Api:
    """One method per tag; each gets the request's params (dict) and answers from the store."""

    def __init__(self, store, mqtt, data):
        self.st, self.mqtt, self.data = store, mqtt, data

    def call(self, p, files):
        tag = p.get("tag", "")
        fn = getattr(self, "t_" + tag, None)
        if fn is None:
            return fail("Unknown tag: " + tag)
        with self.st.lock:
            reply = fn(p, files) if tag in UPLOAD_TAGS else fn(p)
            self.st.save()
        reply["tag"] = tag
        return reply

    def me(self, p, key="uid"):
        return self.st.user(p.get(key, ""))

    def login_reply(self, u):
        return ok(uid=u["uid"], server_gmt_offset=GMT_OFFSET, user={k: u[k] for k in USER_FIELDS})

    def t_register_new(self, p):
        if not (p.get("name") and p.get("email") and p.get("password")):
            return fail("Name, email and password are required")
        if self.st.by_email(p["email"]):
            return fail("User already existed", 2)
        uid = str(self.st.s["next_uid"])
        self.st.s["next_uid"] += 1
        u = dict.fromkeys(USER_FIELDS, "")
        u.update(uid=uid, name=p["name"], email=p["email"], password=p["password"], msisdn=p.get("msisdn", ""),
                 visible="1", save_pass="0", notif="1", vibration="1", sound_file="s8",
                 chat_background_image="0", created_at=now(), updated_at=now())
        self.st.s["users"][uid] = u
        return self.login_reply(u)

    def t_login(self, p):
        u = self.st.by_email(p.get("email"))
        if not u or u["password"] != p.get("password"):
            return fail("Incorrect email or password!")
        self.st.online[u["uid"]] = True
        return self.login_reply(u)

    def t_update(self, p):
        u, field = self.me(p), p.get("field", "")
        if not u or u["password"] != p.get("password"):
            return fail("Wrong user or password")
        if field == "status":   # own presence: "3"/"0" offline, anything else online
            self.st.online[u["uid"]] = p.get("value") not in ("3", "0")
            return ok()
        if field not in USER_FIELDS or field in NOT_UPDATABLE:
            return fail("Unknown field: " + field)
        u[field], u["updated_at"] = p.get("value", ""), now()
        return ok()

    def t_update_wintu_my_profile(self, p):
        u = self.me(p)
        if not u or u["password"] != p.get("password"):
            return fail("Wrong user or password")
        for k in PROFILE_FIELDS:
            if k in p:
                u[k] = p[k]
        u["updated_at"] = now()
        return ok()

    def t_get_friends(self, p):
        uid = p.get("from_uid", "")
        if not self.st.user(uid):
            return fail("Unknown user")
        fr = [self.st.friend_record(uid, self.st.user(f)) for f in self.st.friends(uid)]
        return ok(friend=fr[int(p.get("offset") or 0):])

    def t_get_friend(self, p):
        uid, key = p.get("from_uid", ""), p.get("to_uid", "")
        f = self.st.user(key) or self.st.by_email(key)
        if not f or f["uid"] not in self.st.friends(uid):
            return fail("Friend not found")
        return ok(friend=[self.st.friend_record(uid, f)])

    def t_add_friend_without_welcome_message(self, p):
        me, f = self.me(p, "from_uid"), self.st.by_email(p.get("to_email"))
        if not me or not f:
            return fail("User with that email does not exist")
        if f["uid"] == me["uid"]:
            return fail("You cant add yourself")
        new = f["uid"] not in self.st.friends(me["uid"])
        self.st.friends(me["uid"]).setdefault(f["uid"], "N")
        self.st.friends(f["uid"]).setdefault(me["uid"], "N")
        if new:
            self.mqtt.publish(push_topic(f["uid"]), push_payload("newfriend", me, ""))
        return ok()

    def t_remove_friend(self, p):
        me, f = self.me(p, "from_uid"), self.st.by_email(p.get("to_email"))
        if not me or not f or f["uid"] not in self.st.friends(me["uid"]):
            return fail("Friend not found")
        del self.st.friends(me["uid"])[f["uid"]]
        self.st.friends(f["uid"]).pop(me["uid"], None)
        return ok()

    def t_update_friend(self, p):
        uid, f = p.get("uid", ""), self.st.by_email(p.get("friend_email"))
        if not f or f["uid"] not in self.st.friends(uid):
            return fail("Friend not found")
        if p.get("field") != "rejected":
            return fail("Unknown field: " + p.get("field", ""))
        self.st.friends(uid)[f["uid"]] = p.get("value", "")   # "B" blocks, anything else unblocks
        return ok()

    def t_get_friend_status(self, p):
        u = self.st.by_email(p.get("email"))
        if not u:
            return fail("User not found")
        return ok(friend={"email": u["email"], "status": "1" if self.st.online.get(u["uid"]) else "0"})

    def t_get_messages(self, p):
        me, f = self.me(p, "from_uid"), self.st.by_email(p.get("to_email"))
        if not me or not f:
            return fail("User not found")
        last_id, last_time = int(p.get("last_id") or 0), p.get("last_time") or ""
        pair = {me["uid"], f["uid"]}
        out = []
        for m in reversed(self.st.s["messages"]):
            side = "from" if m["from"] == me["uid"] else "to"
            if {m["from"], m["to"]} == pair and m["id"] > last_id and m["time"] > last_time \
                    and side not in m["deleted"]:
                out.append({"mes_id": m["id"], "from_name": self.st.user(m["from"])["name"],
                            "time": m["time"], "text": m["text"]})
        return ok(message=out)

    def send(self, p, text):
        me, f = self.me(p, "from_uid"), self.st.by_email(p.get("to_email"))
        if not me or not f:
            return fail("User not found")
        m = {"id": self.st.s["next_mid"], "from": me["uid"], "to": f["uid"], "time": now(), "text": text,
             "deleted": []}
        self.st.s["next_mid"] += 1
        self.st.s["messages"].append(m)
        if self.st.friends(f["uid"]).get(me["uid"]) != "B":   # a blocking recipient gets no push
            self.mqtt.publish(push_topic(f["uid"]), push_payload("newmessage", me, text))
        return ok(mes_id=m["id"], time=m["time"])

    def t_send_message(self, p):
        return self.send(p, p.get("message", ""))

    def t_send_file(self, p):
        return self.send(p, p.get("file_info", ""))

    def remove(self, mid, who):
        # who_removes: "2" = the sender removes it (for himself), "3" = the recipient does
        m = next((m for m in self.st.s["messages"] if str(m["id"]) == mid), None)
        if not m:
            return False
        side = "from" if who == "2" else "to"
        if side not in m["deleted"]:
            m["deleted"].append(side)
        if len(m["deleted"]) == 2:
            self.st.s["messages"].remove(m)
        return True

    def t_remove_message(self, p):
        return ok() if self.remove(p.get("mes_id", ""), p.get("who_removes", "")) else fail("No message by that ID")

    def t_remove_messages(self, p):
        ids, whos = p.get("mes_id", "").split(";"), p.get("who_removes", "").split(";")
        missing = [i for i, w in zip(ids, whos) if not self.remove(i, w)]
        return fail("No message by ID " + ", ".join(missing)) if missing else ok()

    def user_arrays(self, users, limit=None):
        users = [u for u in users if u["visible"] != "0"][:limit]
        return ok(email=[u["email"] for u in users], name=[u["name"] for u in users],
                  image_path=[u["image_path"] for u in users])

    def t_get_random_users(self, p):
        users = list(self.st.s["users"].values())
        random.shuffle(users)
        return self.user_arrays(users, int(p.get("limit") or 10))

    def t_search_users_by_name(self, p):
        q = p.get("name", "").lower()
        return self.user_arrays([u for u in self.st.s["users"].values() if q in u["name"].lower()])

    def t_invite_email(self, p):
        # from_uid "fpsw" = forgotten password: only a known email can get the reset mail
        if not self.st.by_email(p.get("to_email")):
            return fail("No user with that email")
        return ok()

    def t_wintu_error_log(self, p):
        with open(os.path.join(self.data, "error_log.txt"), "a", encoding="utf-8") as f:
            f.write("%s uid=%s %s\n" % (now(), p.get("uid", ""), p.get("error", "")))
        return ok()

    def t_get_user_profile_image(self, p):
        u = self.me(p)
        if not u or not u["image_path"]:
            return fail("No profile image")
        return ok(image={"file": u["image_path"]})

    def t_reset_user_profile_image(self, p):
        u = self.me(p)
        if not u:
            return fail("Unknown user")
        u["image_path"], u["updated_at"] = "", now()
        return ok()

    def store_file(self, data, ext):
        name = uuid.uuid4().hex[:16] + "." + ext
        with open(os.path.join(self.data, "uploads", name), "wb") as f:
            f.write(data)
        return name

    def t_image_profile_upload(self, p, files):
        u = self.me(p)
        if not u or not files:
            return {"success": 0, "error": "Unknown user or no file"}
        data = next(iter(files.values()))[1]
        u["image_path"], u["updated_at"] = "/uploads/" + self.store_file(data, p.get("file_type") or "jpg"), now()
        return ok(file={"file_path": u["image_path"], "file_type": "image"})

    def t_upload_user_attachment(self, p, files):
        kind = p.get("file_type", "")
        if not self.me(p) or "file" not in files:
            return {"success": 0, "error": "Unknown user or no file"}
        fname, data = files["file"]
        ext = os.path.splitext(fname)[1][1:].lower() or {"image": "jpg", "video": "mp4", "audio": "3gp"}.get(kind, "bin")
        path = "/uploads/" + self.store_file(data, ext)
        optional = ""
        if kind == "audio":
            optional = "{duration:%d}" % duration(data)
        elif kind == "video":
            optional = "{duration:%d;preview:/uploads/%s}" % (duration(data), self.store_file(placeholder_png(), "png"))
        return ok(file={"file_path": path, "file_type": kind, "optional_data": optional})


def duration(b):
    """Seconds: WAV from its header, MP4/3GP from the mvhd box; 0 when unknown (AMR, ...)."""
    try:
        if b[:4] == b"RIFF" and b[8:12] == b"WAVE":
            pos, rate = 12, 0
            while pos + 8 <= len(b):
                cid, size = b[pos:pos + 4], struct.unpack("<I", b[pos + 4:pos + 8])[0]
                if cid == b"fmt ":
                    rate = struct.unpack("<I", b[pos + 16:pos + 20])[0]
                elif cid == b"data" and rate:
                    return round(size / rate)
                pos += 8 + size + (size & 1)
            return 0
        return mp4_duration(b, 0, len(b))
    except (struct.error, IndexError, ZeroDivisionError):
        return 0


def mp4_duration(b, pos, end):
    while pos + 8 <= end:
        size, typ, hdr = struct.unpack(">I", b[pos:pos + 4])[0], b[pos + 4:pos + 8], 8
        if size == 1:
            size, hdr = struct.unpack(">Q", b[pos + 8:pos + 16])[0], 16
        elif size == 0:
            size = end - pos
        if size < hdr:
            return 0
        if typ == b"moov":
            return mp4_duration(b, pos + hdr, pos + size)
        if typ == b"mvhd":
            d = pos + hdr
            ts, dur = struct.unpack(">IQ", b[d + 20:d + 32]) if b[d] == 1 else struct.unpack(">II", b[d + 12:d + 20])
            return round(dur / ts) if ts else 0
        pos += size
    return 0


def placeholder_png(w=64, h=48):
    """A plain grey PNG used as a video's preview picture."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = b"".join(b"\x00" + b"\x80\x80\x80" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def parse_multipart(body, ctype):
    """Returns (fields, files) with files = {name: (filename, bytes)}."""
    fields, files = {}, {}
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        return fields, files
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part[2:].partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        head = head.decode("utf-8", "replace")
        name = re.search(r'\bname="([^"]*)"', head)
        fname = re.search(r'filename="([^"]*)"', head)
        if not name:
            continue
        if fname:
            files[name.group(1)] = (fname.group(1), data)
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


class Http(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    api = None

    def log_message(self, *a):
        pass

    def reply(self, code, body, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                if n == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return out
                out += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        url = urlsplit(self.path)
        if not re.search(r"/api/(index\.php|api\.php)?$", url.path):
            return self.reply(404, b'{"error":1,"error_msg":"Not found"}')
        body, ctype = self.read_body(), self.headers.get("Content-Type", "")
        params, files = dict(parse_qsl(url.query)), {}
        if ctype.startswith("multipart/"):
            fields, files = parse_multipart(body, ctype)
            params.update(fields)
        else:
            cs = re.search(r"charset=([\w-]+)", ctype)
            params.update(parse_qsl(body.decode(cs.group(1) if cs else "utf-8", "replace"), keep_blank_values=True))
        self.reply(200, json.dumps(self.api.call(params, files)).encode())

    def do_GET(self):
        m = re.match(r"^/uploads/([^/]+)$", urlsplit(self.path).path)
        path = m and os.path.join(self.api.data, "uploads", m.group(1))
        if not path or not os.path.isfile(path):
            return self.reply(404, b"Not found", "text/plain")
        with open(path, "rb") as f:
            self.reply(200, f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")


class Mqtt:
    """Minimal MQTT 3.1.1 client: CONNECT, PUBLISH QoS 0, SUBSCRIBE, PINGREQ; reconnects."""
    KEEPALIVE = 30

    def __init__(self, port, on_message):
        self.port, self.on_message = port, on_message
        self.sock, self.lock, self.pending = None, threading.Lock(), []
        threading.Thread(target=self.run, daemon=True).start()
        threading.Thread(target=self.pinger, daemon=True).start()

    @staticmethod
    def s(text):
        b = text.encode() if isinstance(text, str) else text
        return struct.pack("!H", len(b)) + b

    @staticmethod
    def packet(first, body):
        n, rl = len(body), b""
        while True:
            n, d = divmod(n, 128)
            rl += bytes([d | (128 if n else 0)])
            if not n:
                return bytes([first]) + rl + body

    def publish(self, topic, payload):
        data = self.packet(0x30, self.s(topic) + payload.encode())
        with self.lock:
            try:
                if self.sock:
                    return self.sock.sendall(data)
            except OSError:
                pass
            self.pending.append(data)   # sent once the broker is back

    def pinger(self):
        while True:
            time.sleep(self.KEEPALIVE / 2)
            with self.lock:
                try:
                    if self.sock:
                        self.sock.sendall(b"\xc0\x00")
                except OSError:
                    pass

    def read(self, sock, n):
        b = b""
        while len(b) < n:
            c = sock.recv(n - len(b))
            if not c:
                raise OSError("broker closed")
            b += c
        return b

    def run(self):
        while True:
            try:
                sock = socket.create_connection(("127.0.0.1", self.port))
                sock.sendall(self.packet(0x10, self.s("MQTT") + b"\x04\x02" + struct.pack("!H", self.KEEPALIVE)
                                         + self.s("chat_server_" + uuid.uuid4().hex[:8])))
                sock.sendall(self.packet(0x82, b"\x00\x01" + self.s(STATUS_TOPIC) + b"\x00"))
                with self.lock:
                    self.sock = sock
                    for data in self.pending:
                        sock.sendall(data)
                    self.pending = []
                while True:
                    first = self.read(sock, 1)[0]
                    n, mult = 0, 1
                    while True:
                        d = self.read(sock, 1)[0]
                        n, mult = n + (d & 127) * mult, mult * 128
                        if not d & 128:
                            break
                    body = self.read(sock, n)
                    if first >> 4 == 2 and body[1] != 0:
                        raise OSError("connection refused by broker: %d" % body[1])
                    if first >> 4 == 3:
                        tl = struct.unpack("!H", body[:2])[0]
                        start = 2 + tl + (2 if first & 6 else 0)
                        self.on_message(body[2:2 + tl].decode(), body[start:].decode("utf-8", "replace"))
            except OSError:
                with self.lock:
                    self.sock = None
                time.sleep(1)


class Smtp(socketserver.StreamRequestHandler):
    store = None

    def out(self, line):
        self.wfile.write((line + "\r\n").encode())

    def line(self):
        raw = self.rfile.readline()
        return raw.decode("utf-8", "replace").rstrip("\r\n") if raw else None

    def handle(self):
        self.out("220 localhost chat_server SMTP stand-in")
        rcpt, sender = [], None
        while True:
            cmd = self.line()
            if cmd is None:
                return
            verb = cmd.split(" ")[0].upper()
            if verb == "EHLO":
                self.out("250-localhost\r\n250-AUTH PLAIN LOGIN\r\n250-8BITMIME\r\n250 SIZE 52428800")
            elif verb == "HELO":
                self.out("250 localhost")
            elif verb == "AUTH":
                args = cmd.split(" ")[1:]
                if args[0].upper() == "LOGIN":
                    if len(args) == 1:
                        self.out("334 VXNlcm5hbWU6")
                        self.line()
                    self.out("334 UGFzc3dvcmQ6")
                    self.line()
                elif len(args) == 1:   # PLAIN without the initial response
                    self.out("334 ")
                    self.line()
                self.out("235 2.7.0 Authentication successful")
            elif verb == "MAIL":
                sender, rcpt = cmd[10:].strip(), []
                self.out("250 OK")
            elif verb == "RCPT":
                rcpt.append(cmd[8:].strip())
                self.out("250 OK")
            elif verb == "DATA":
                if not rcpt:
                    self.out("503 RCPT first")
                    continue
                self.out("354 End data with <CR><LF>.<CR><LF>")
                lines = []
                while True:
                    raw = self.rfile.readline()
                    if raw in (b".\r\n", b".\n", b""):
                        break
                    lines.append(raw[1:] if raw.startswith(b"..") else raw)
                self.out("250 OK queued as %d" % self.save(b"".join(lines)))
                sender, rcpt = None, []
            elif verb == "RSET":
                sender, rcpt = None, []
                self.out("250 OK")
            elif verb == "NOOP":
                self.out("250 OK")
            elif verb == "QUIT":
                self.out("221 Bye")
                return
            else:
                self.out("502 Command not implemented")

    def save(self, data):
        folder = os.path.join(self.store.data, "mail")
        with self.store.lock:
            n = 1 + max([int(f[:-4]) for f in os.listdir(folder) if f[:-4].isdigit()] or [0])
            with open(os.path.join(folder, "%d.eml" % n), "wb") as f:
                f.write(data)
        return n


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--smtp-port", type=int, required=True)
    ap.add_argument("--mqtt-port", type=int, required=True)
    ap.add_argument("--data", required=True)
    a = ap.parse_args()
    for d in ("uploads", "mail"):
        os.makedirs(os.path.join(a.data, d), exist_ok=True)
    store = Store(a.data)

    def on_status(topic, payload):
        if topic.startswith("scrbk/status/"):
            store.online[topic[len("scrbk/status/"):]] = payload.strip() != "3"

    Http.api = Api(store, Mqtt(a.mqtt_port, on_status), a.data)
    Smtp.store = store
    http = ThreadingHTTPServer(("127.0.0.1", a.port), Http)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    smtp = socketserver.ThreadingTCPServer(("127.0.0.1", a.smtp_port), Smtp)
    threading.Thread(target=smtp.serve_forever, daemon=True).start()
    print("ready", flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
