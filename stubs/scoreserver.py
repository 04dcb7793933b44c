# A plain stand-in for the game's online score server, written here because that
# server can't be had. It is not the real service: it keeps what add.php receives
# and lists it back on get.php, nothing more.
#
#   python3 stubs/scoreserver.py [port] [file]     (default 8090, no file)
#
# Listens on 127.0.0.1 only. Works as a plain server and as the HTTP proxy the
# game's JVM is pointed at (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port):
# only the path and query of the request line are used, so any host matches.
#   add.php?g=..&d=..        (GET, or POST with a form body) stores g and d,
#                            answers "OK <id>"
#   get.php?game_id=&limit=  one line "<id> <g> <d>" per stored entry of that
#                            game (all games when game_id is empty), newest first
import json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
FILE = sys.argv[2] if len(sys.argv) > 2 else None
lock = threading.Lock()
scores = []  # [{"id", "g", "d"}], oldest first
if FILE and os.path.exists(FILE):
    with open(FILE) as f:
        scores = [json.loads(line) for line in f if line.strip()]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, text):
        body = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, body=""):
        parts = urlsplit(self.path)  # absolute URL (proxy) or plain path
        q = parse_qs(parts.query)
        if body:
            q.update(parse_qs(body))
        field = lambda k, d="": q.get(k, [d])[0]
        page = parts.path.rsplit("/", 1)[-1]
        if page == "add.php":
            if not field("g") or not field("d"):
                return self.answer(400, "ERROR missing g or d")
            with lock:
                entry = {"id": len(scores) + 1, "g": field("g"), "d": field("d")}
                scores.append(entry)
                if FILE:
                    with open(FILE, "a") as f:
                        f.write(json.dumps(entry) + "\n")
            return self.answer(200, "OK %d" % entry["id"])
        if page == "get.php":
            game, limit = field("game_id"), field("limit", "10")
            limit = int(limit) if limit.isdigit() else 10
            with lock:
                rows = [e for e in reversed(scores) if not game or e["g"] == game][:limit]
            return self.answer(200, "".join("%d %s %s\n" % (e["id"], e["g"], e["d"]) for e in rows))
        self.answer(404, "ERROR unknown page")

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.handle_any(self.rfile.read(n).decode("latin-1"))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("score stand-in on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
