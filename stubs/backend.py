# Backend stand-in: replaces the app's backend at https://api.backend.example (OTP login, profile,
# configs, my-connections, chat) and its SMS gateway (texts land in target/stubs/sms/<mobile>.txt).
# HTTPS with JSON on 127.0.0.1:443, certificate from target/stubs/ (made by stubs/start.sh).
import json
import os
import secrets
import ssl
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlsplit

STUBS = Path(__file__).resolve().parent
RUN = STUBS.parent / "target" / "stubs"
OTP_TTL = 120  # seconds

lock = threading.Lock()
otps = {}  # mobile -> (code, expiry time)


def load(path, default):
    try:
        return json.loads(path.read_text())
    except FileNotFoundError:
        return default


def save(path, data):
    tmp = path.with_suffix(".tmp")
    tmp.write_text(json.dumps(data, ensure_ascii=False, indent=1))
    os.replace(tmp, path)


tokens = load(RUN / "tokens.json", {})  # token -> mobile
chats = load(RUN / "chat.json", {})  # mobile -> list of messages


def request_otp(body, mobile):
    mobile = str(body.get("mobile") or "").strip()
    if not mobile or "/" in mobile or mobile.startswith("."):
        return 400, {"message": "Mobile number is required"}
    code = str(secrets.randbelow(90000) + 10000)
    with lock:
        otps[mobile] = (code, time.time() + OTP_TTL)
    # the SMS gateway stand-in: the text goes to a file named after the number
    (RUN / "sms").mkdir(parents=True, exist_ok=True)
    (RUN / "sms" / f"{mobile}.txt").write_text(f"CDNS code: {code}\n")
    return 200, {"message": "Verification code sent"}


def verify_otp(body, mobile):
    mobile = str(body.get("mobile") or "").strip()
    otp = str(body.get("otp") or "").strip()
    with lock:
        code, expiry = otps.get(mobile, (None, 0))
        if code is None or otp != code or time.time() > expiry:
            return 400, {"message": "The code is wrong or has expired"}
        del otps[mobile]
        token = secrets.token_urlsafe(32)
        tokens[token] = mobile
        save(RUN / "tokens.json", tokens)
    return 200, {"token": token, "user": {"mobile": mobile}}


def profile(body, mobile):
    return 200, {"mobile": mobile}


def configs(body, mobile):
    return 200, json.loads((STUBS / "data" / "configs.json").read_text())


def connections(body, mobile):
    return 200, json.loads((STUBS / "data" / "connections.json").read_text())


def chat_list(body, mobile):
    with lock:
        return 200, list(chats.get(mobile, []))


def chat_send(body, mobile):
    text = body.get("message")
    if not isinstance(text, str) or not text.strip():
        return 400, {"message": "Message must not be empty"}
    msg = {
        "localId": 0,
        "serverId": uuid.uuid4().hex,
        "sender": "user",
        "message": text,
        "timestamp": int(time.time() * 1000),
        "isRead": False,
        "isBroadcast": False,
        "isSynced": True,
    }
    with lock:
        chats.setdefault(mobile, []).append(msg)
        save(RUN / "chat.json", chats)
    return 200, msg


ROUTES = {
    ("POST", "/api/v1/auth/request-otp"): request_otp,
    ("POST", "/api/v1/auth/verify-otp"): verify_otp,
    ("GET", "/api/v1/profile"): profile,
    ("GET", "/api/v1/configs"): configs,
    ("GET", "/api/my-connections"): connections,
    ("GET", "/api/v1/chat/messages"): chat_list,
    ("POST", "/api/v1/chat/messages"): chat_send,
}
OPEN = {request_otp, verify_otp}  # routes that need no token


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        route = ROUTES.get((method, urlsplit(self.path).path))
        if route is None:
            return self.reply(404, {"message": "Not found"})
        mobile = None
        if route not in OPEN:
            auth = self.headers.get("Authorization", "")
            mobile = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
            if mobile is None:
                return self.reply(401, {"message": "Unauthorized"})
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.reply(400, {"message": "Body must be a JSON object"})
        self.reply(*route(body, mobile))

    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ctx = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    ctx.load_cert_chain(RUN / "cert.pem", RUN / "key.pem")
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    # the TLS handshake then happens in each request's thread, not in the accepting one
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()
