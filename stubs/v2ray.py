# V2Ray stand-in: replaces the V2Ray proxy servers of the app's configs. Speaks VLESS and Trojan
# (users from stubs/data/v2ray-users.json) on 127.0.0.1 and 127.0.0.5 (v2ray.stub.test): 10080 plain
# TCP, 10443 TLS, 10081 WebSocket (path /ws), 10444 WebSocket over TLS; and TLS on 127.0.0.5:443,
# the port at which the app takes a link without security=tls to use TLS. Anything else gets a fallback web site that sends
# ?bytes=N random bytes. Relays only to destinations on this machine (127.0.0.0/8).
import asyncio
import base64
import hashlib
import ipaddress
import json
import logging
import os
import socket
import ssl
import uuid
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

STUBS = Path(__file__).resolve().parent
RUN = STUBS.parent / "target" / "stubs"
USERS = json.loads((STUBS / "data" / "v2ray-users.json").read_text())
UUIDS = {uuid.UUID(u).bytes for u in USERS["vless_uuids"]}
HASHES = {hashlib.sha224(p.encode()).hexdigest().encode() for p in USERS["trojan_passwords"]}
HEX = set(b"0123456789abcdef")
LOCAL = ipaddress.ip_network("127.0.0.0/8")
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
DEFAULT_BYTES, MAX_BYTES = 1 << 20, 16 << 20

log = logging.getLogger("v2ray")


def load_hosts():
    hosts = {"localhost": "127.0.0.1"}
    for line in (RUN / "hosts").read_text().splitlines():
        fields = line.split("#")[0].split()
        for name in fields[1:]:
            hosts[name.lower()] = fields[0]
    return hosts


HOSTS = load_hosts()


class Short(Exception):
    """More bytes are needed to parse the request header."""


class NotProxy(ValueError):
    """The bytes are neither a VLESS nor a Trojan request."""


class Cursor:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, n):
        if self.pos + n > len(self.data):
            raise Short
        self.pos += n
        return self.data[self.pos - n:self.pos]

    def byte(self):
        return self.take(1)[0]

    def address(self, kind):
        if kind == "ipv4":
            return socket.inet_ntop(socket.AF_INET, self.take(4))
        if kind == "ipv6":
            return socket.inet_ntop(socket.AF_INET6, self.take(16))
        if kind == "domain":
            return self.take(self.byte()).decode()
        raise ValueError("unknown address type")


def parse_header(data):
    """Returns (protocol, host, port, rest) for a VLESS or Trojan request header."""
    c = Cursor(data)
    if data[:1] == b"\0":  # VLESS
        c.take(1)
        if c.take(16) not in UUIDS:
            raise ValueError("unknown VLESS uuid")
        c.take(c.byte())  # addons
        command = c.byte()
        port = int.from_bytes(c.take(2), "big")
        host = c.address({1: "ipv4", 2: "domain", 3: "ipv6"}.get(c.byte()))
        if command != 1:
            raise ValueError("only TCP connect is supported")
        return "vless", host, port, data[c.pos:]
    if not set(data[:56]) <= HEX:
        raise NotProxy
    if c.take(56) not in HASHES:
        raise NotProxy
    if c.take(2) != b"\r\n" or c.byte() != 1:
        raise ValueError("bad Trojan request")
    host = c.address({1: "ipv4", 3: "domain", 4: "ipv6"}.get(c.byte()))
    port = int.from_bytes(c.take(2), "big")
    if c.take(2) != b"\r\n":
        raise ValueError("bad Trojan request")
    return "trojan", host, port, data[c.pos:]


def local_address(host):
    """The address of host if it is on this machine (names come from the hosts data), else None."""
    address = HOSTS.get(host.lower(), host)
    try:
        return address if ipaddress.ip_address(address) in LOCAL else None
    except ValueError:
        return None


async def read_head(reader, data=b""):
    """Reads an HTTP request head; returns (request line, headers, bytes after the head)."""
    while b"\r\n\r\n" not in data and len(data) < 65536:
        chunk = await reader.read(65536)
        if not chunk:
            break
        data += chunk
    head, _, rest = data.partition(b"\r\n\r\n")
    lines = head.decode("latin-1").split("\r\n")
    headers = {}
    for line in lines[1:]:
        name, _, value = line.partition(":")
        headers[name.strip().lower()] = value.strip()
    return lines[0], headers, rest


async def fallback(writer, line):
    """The fallback web site: sends N random bytes, N from ?bytes= in the path."""
    parts = line.split()
    query = parse_qs(urlsplit(parts[1] if len(parts) > 1 else "/").query)
    try:
        n = max(0, min(int(query.get("bytes", [DEFAULT_BYTES])[0]), MAX_BYTES))
    except ValueError:
        n = DEFAULT_BYTES
    log.info("fallback %r, %d bytes", line[:100], n)
    writer.write(b"HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                 b"Content-Length: %d\r\nConnection: close\r\n\r\n" % n)
    while n > 0:
        chunk = os.urandom(min(n, 65536))
        writer.write(chunk)
        await writer.drain()
        n -= len(chunk)


class RawConn:
    """The client's stream on the plain and TLS ports."""

    def __init__(self, reader, writer):
        self.reader, self.writer = reader, writer

    async def recv(self):
        return await self.reader.read(65536)

    async def send(self, data):
        self.writer.write(data)
        await self.writer.drain()

    async def close(self):
        pass


class WsConn:
    """The client's stream carried in WebSocket frames (after the handshake)."""

    def __init__(self, reader, writer, buffered):
        self.reader, self.writer, self.buf = reader, writer, buffered

    async def read(self, n):
        while len(self.buf) < n:
            chunk = await self.reader.read(65536)
            if not chunk:
                raise EOFError
            self.buf += chunk
        data, self.buf = self.buf[:n], self.buf[n:]
        return data

    async def frame(self, opcode, data):
        n = len(data)
        if n < 126:
            head = bytes([0x80 | opcode, n])
        elif n < 65536:
            head = bytes([0x80 | opcode, 126]) + n.to_bytes(2, "big")
        else:
            head = bytes([0x80 | opcode, 127]) + n.to_bytes(8, "big")
        self.writer.write(head + data)
        await self.writer.drain()

    async def recv(self):
        """Returns the next data payload, or b"" once the client has closed."""
        try:
            while True:
                b0, b1 = await self.read(2)
                opcode, n = b0 & 0x0F, b1 & 0x7F
                if n == 126:
                    n = int.from_bytes(await self.read(2), "big")
                elif n == 127:
                    n = int.from_bytes(await self.read(8), "big")
                mask = await self.read(4) if b1 & 0x80 else b"\0\0\0\0"
                data = await self.read(n)
                key = (mask * (n // 4 + 1))[:n]
                data = (int.from_bytes(data, "big") ^ int.from_bytes(key, "big")).to_bytes(n, "big")
                if opcode == 8:  # close
                    await self.frame(8, data[:2])
                    return b""
                if opcode == 9:  # ping
                    await self.frame(10, data)
                elif opcode in (0, 1, 2) and data:
                    return data
        except (EOFError, OSError):
            return b""

    async def send(self, data):
        await self.frame(2, data)

    async def close(self):
        await self.frame(8, (1000).to_bytes(2, "big"))


async def read_request(conn):
    """Reads from conn until the VLESS/Trojan header is complete; returns parse_header's result."""
    data = b""
    while chunk := await conn.recv():
        data += chunk
        try:
            return parse_header(data)
        except Short:
            pass
        except NotProxy:
            raise NotProxy(data) from None
    raise EOFError("closed before the request header was complete")


async def relay(conn, protocol, host, port, rest):
    """Connects to host:port on this machine and relays both ways."""
    address = local_address(host)
    if address is None:
        raise ConnectionRefusedError(f"{host} is not on this machine")
    log.info("%s -> %s:%d", protocol, host, port)
    dest_reader, dest_writer = await asyncio.wait_for(asyncio.open_connection(address, port), 10)

    async def upstream():
        try:
            while chunk := await conn.recv():
                dest_writer.write(chunk)
                await dest_writer.drain()
            dest_writer.write_eof()
        except OSError:
            pass

    if protocol == "vless":
        await conn.send(b"\0\0")  # VLESS response header
    dest_writer.write(rest)
    task = asyncio.create_task(upstream())
    try:
        while chunk := await dest_reader.read(65536):
            await conn.send(chunk)
        await conn.close()
    finally:
        task.cancel()
        dest_writer.close()


async def websocket(reader, writer):
    """Does the WebSocket handshake for /ws; other requests get the fallback web site."""
    line, headers, rest = await asyncio.wait_for(read_head(reader), 30)
    if not line:
        return
    parts = line.split()
    path = urlsplit(parts[1]).path if len(parts) > 1 else ""
    key = headers.get("sec-websocket-key")
    if path != "/ws" or headers.get("upgrade", "").lower() != "websocket" or not key:
        return await fallback(writer, line)
    accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
    writer.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                  f"Connection: Upgrade\r\nSec-WebSocket-Accept: {accept}\r\n\r\n").encode())
    conn = WsConn(reader, writer, rest)
    await relay(conn, *await asyncio.wait_for(read_request(conn), 30))


async def handle(reader, writer, ws):
    try:
        if ws:
            await websocket(reader, writer)
        else:
            conn = RawConn(reader, writer)
            try:
                request = await asyncio.wait_for(read_request(conn), 30)
            except NotProxy as e:
                try:
                    line = (await asyncio.wait_for(read_head(reader, e.args[0]), 10))[0]
                except asyncio.TimeoutError:  # not HTTP at all: answer anyway
                    line = ""
                return await fallback(writer, line)
            await relay(conn, *request)
    except (OSError, ValueError, EOFError, asyncio.TimeoutError) as e:
        log.info("closing %s: %r", writer.get_extra_info("peername"), e)
    finally:
        writer.close()


async def main():
    tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    tls.load_cert_chain(RUN / "cert.pem", RUN / "key.pem")
    listeners = [(host, port, use_tls, ws) for host in ("127.0.0.1", "127.0.0.5")
                 for port, use_tls, ws in ((10080, False, False), (10443, True, False),
                                           (10081, False, True), (10444, True, True))]
    for host, port, use_tls, ws in listeners + [("127.0.0.5", 443, True, False)]:
        await asyncio.start_server(lambda r, w, ws=ws: handle(r, w, ws), host, port,
                                   ssl=tls if use_tls else None)
    await asyncio.Event().wait()


if __name__ == "__main__":
    logging.basicConfig(level=logging.INFO, format="%(asctime)s %(message)s")
    asyncio.run(main())
