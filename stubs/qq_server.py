#!/usr/bin/env python3
"""Stand-in for the QQ platform server: the QQ sign-in and Q-coin billing server that the
BrineVan library (LoginClient) talks to. For local runs and tests only.

Usage: python3 stubs/qq_server.py [port]      (listens on 127.0.0.1, port 18001 by default)

Plain TCP. Wire messages (the same as in BrineVan/LoginClient.java):
int length (big-endian, counting these 4 bytes too), byte type, fields.
UTF = 2-byte length + UTF-8 bytes (Java's writeUTF).
  client -> server
    0x01 sign-in    UTF uin (the client's cached QQ number, "" when it has none)
    0x02 purchase   UTF uin, UTF sid, UTF title (the player id), int num, int price
  server -> client
    0x81 sign-in    byte result (0 = signed in), UTF uin, UTF sid
    0x82 purchase   byte result (0 = paid, 1 = unpaid), UTF text

Sign-in: a cached QQ number that is valid (at least 5 digits, >= 10001) is confirmed;
otherwise the next number of a counter (10001, 10002, ...) is assigned. Every sign-in gets
a new random session id (SID).
Purchase: every purchase is answered unpaid (result 1).
"""
import secrets
import socketserver
import struct
import sys
import threading

SIGN_IN, PURCHASE = 0x01, 0x02
SIGN_IN_ANSWER, PURCHASE_ANSWER = 0x81, 0x82

lock = threading.Lock()
next_uin = 10001
sessions = {}  # sid -> uin


def log(*args):
    print("[qq]", *args, flush=True)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def read_utf(body, pos):
    (n,) = struct.unpack_from(">H", body, pos)
    return body[pos + 2:pos + 2 + n].decode("utf-8"), pos + 2 + n


def valid_uin(uin):
    return uin.isdigit() and len(uin) >= 5 and int(uin) >= 10001


def sign_in(body):
    global next_uin
    uin, _ = read_utf(body, 1)
    with lock:
        if valid_uin(uin):
            next_uin = max(next_uin, int(uin) + 1)
        else:
            uin = str(next_uin)
            next_uin += 1
        sid = secrets.token_hex(16)
        sessions[sid] = uin
    log("sign-in: uin", uin, "sid", sid)
    return bytes([SIGN_IN_ANSWER, 0]) + utf(uin) + utf(sid)


def purchase(body):
    uin, pos = read_utf(body, 1)
    sid, pos = read_utf(body, pos)
    title, pos = read_utf(body, pos)
    num, price = struct.unpack_from(">ii", body, pos)
    with lock:
        known = sessions.get(sid) == uin
    log("purchase: uin", uin, "session ok" if known else "unknown session",
        "title", title, "num", num, "price", price, "-> unpaid")
    # "QQ<uin> player <title>: <num> x, <price> Q coins, not paid"
    text = "QQ%s \u73a9\u5bb6%s: %d\u4efd, %dQ\u5e01, \u672a\u652f\u4ed8" % (
        uin, title, num, price)
    return bytes([PURCHASE_ANSWER, 1]) + utf(text)


HANDLERS = {SIGN_IN: sign_in, PURCHASE: purchase}


def read_exact(rfile, n):
    data = rfile.read(n)
    return data if data is not None and len(data) == n else None


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        while True:
            head = read_exact(self.rfile, 4)
            if head is None:
                return
            (length,) = struct.unpack(">I", head)
            if length < 5:
                log("bad length", length)
                return
            body = read_exact(self.rfile, length - 4)
            if body is None:
                return
            handler = HANDLERS.get(body[0])
            if handler is None:
                log("unknown message type", body[0])
                return
            try:
                answer = handler(body)
            except (struct.error, UnicodeDecodeError) as e:
                log("bad message:", e)
                return
            self.wfile.write(struct.pack(">I", len(answer) + 4) + answer)
            self.wfile.flush()


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18001
    with Server(("127.0.0.1", port), Handler) as server:
        log("QQ platform stand-in on 127.0.0.1:%d" % port)
        server.serve_forever()


if __name__ == "__main__":
    main()
