"""Shared plumbing for the stand-ins in stubs/ (not a server itself).

Every stand-in binds 127.0.0.1 only, prints the port it bound as the first line on stdout, and, with
--die-with-stdin, exits when its stdin reaches end of file (so a test's child process never
outlives the test JVM).
"""
import http.server
import json
import sys
import threading

LOOPBACK = "127.0.0.1"


def announce(port):
    print(port, flush=True)


def log(*parts):
    print(*parts, file=sys.stderr, flush=True)


def exit_on_stdin_eof(on_line=None):
    """Reads stdin lines (handing each to on_line) and ends the process at end of file."""
    def run():
        for line in sys.stdin:
            if on_line and line.strip():
                on_line(line.strip())
        log("stdin closed: exiting")
        import os
        os._exit(0)
    threading.Thread(target=run, daemon=True).start()


class JsonHandler(http.server.BaseHTTPRequestHandler):
    """BaseHTTPRequestHandler with JSON in and out; subclasses write do_GET/do_POST."""
    protocol_version = "HTTP/1.1"

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw.decode("utf-8") or "null")
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    def send_json(self, status, obj, headers=None):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))


def serve_http(handler_class, port, die_with_stdin):
    server = http.server.ThreadingHTTPServer((LOOPBACK, port), handler_class)
    server.daemon_threads = True
    announce(server.server_address[1])
    if die_with_stdin:
        exit_on_stdin_eof()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
