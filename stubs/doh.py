# DoH stand-in: replaces a DNS-over-HTTPS resolver (RFC 8484), served over plain HTTP on
# 127.0.0.1:8053 at /dns-query. Forwards each wire-format query to the DNS stand-in (dnsmasq on
# 127.0.0.2:53) over UDP and returns its answer, so it answers from stubs/data/dns-hosts.
import base64
import socket
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

UPSTREAM = ("127.0.0.2", 53)


def resolve(query):
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        s.settimeout(3)
        s.connect(UPSTREAM)
        s.send(query)
        return s.recv(65535)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def do_GET(self):
        url = urlsplit(self.path)
        param = parse_qs(url.query).get("dns", [""])[0]
        try:
            query = base64.urlsafe_b64decode(param + "=" * (-len(param) % 4))
        except ValueError:
            query = b""
        self.answer(url.path, query)

    def do_POST(self):
        query = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Type", "").split(";")[0].strip() != "application/dns-message":
            return self.reply(415, "text/plain", b"Content-Type must be application/dns-message\n")
        self.answer(urlsplit(self.path).path, query)

    def answer(self, path, query):
        if path != "/dns-query":
            return self.reply(404, "text/plain", b"Not found\n")
        if len(query) < 12:  # shorter than a DNS header
            return self.reply(400, "text/plain", b"Not a DNS query\n")
        try:
            self.reply(200, "application/dns-message", resolve(query))
        except OSError:
            self.reply(502, "text/plain", b"DNS server did not answer\n")

    def reply(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8053), Handler).serve_forever()
