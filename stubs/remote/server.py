#!/usr/bin/env python3
# Stand-in for the remote analysis server that RemoteHttpEngine talks to. It is not that server:
# it listens on 127.0.0.1 only and hands every request on to the KataGo stand-in in
# stubs/katago (itself backed by GNU Go).
#   python3 stubs/remote/server.py --port N --weights FILE [--token T] [--model NAME]
# GET /health, POST /analyze (a KataGo query; answers a JSON array whose last item is the
# analysis), POST /genmove, POST /cancel/<id>. With --token, a request without that bearer token
# gets 401.
import argparse
import json
import os
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KATAGO = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "katago", "libkatago_eigen.so")


class Engine:
    """One stand-in process in the given mode, restarted when it has died or was cancelled."""

    def __init__(self, mode, weights):
        self.mode, self.weights = mode, weights
        self.proc = None
        self.lock = threading.Lock()

    def start(self):
        if self.proc is None or self.proc.poll() is not None:
            self.proc = subprocess.Popen([KATAGO, self.mode, "-model", self.weights, "-config", os.devnull],
                                         stdin=subprocess.PIPE, stdout=subprocess.PIPE, text=True, bufsize=1)
        return self.proc

    def kill(self):
        if self.proc is not None:
            self.proc.kill()


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, args):
        super().__init__(("127.0.0.1", args.port), Handler)
        self.token, self.model = args.token, args.model or os.path.basename(args.weights)
        self.analysis = Engine("analysis", args.weights)
        self.gtp = Engine("gtp", args.weights)
        self.running_id = None

    def analyze(self, query):
        with self.analysis.lock:
            proc = self.analysis.start()
            self.running_id = str(query.get("id", ""))
            try:
                proc.stdin.write(json.dumps(query) + "\n")
                proc.stdin.flush()
                line = proc.stdout.readline()
            except OSError:
                line = ""
            finally:
                self.running_id = None
        return [json.loads(line)] if line else [{"id": query.get("id", ""), "error": "analysis cancelled"}]

    def genmove(self, request):
        with self.gtp.lock:
            proc = self.gtp.start()

            def gtp(command):
                proc.stdin.write(command + "\n")
                proc.stdin.flush()
                reply = [proc.stdout.readline()]
                while reply[-1] not in ("\n", ""):
                    reply.append(proc.stdout.readline())
                text = "".join(reply).strip()
                if not text.startswith("="):
                    raise ValueError("%s: %s" % (command, text.lstrip("? ") or "engine exited"))
                return text[1:].strip()

            try:
                gtp("boardsize %d" % int(request.get("boardXSize", 19)))
                gtp("clear_board")
                gtp("komi %s" % request.get("komi", 7.5))
                if request.get("handicap"):
                    gtp("set_free_handicap " + " ".join(request["handicap"]))
                for entry in request.get("moves", []):
                    color, _, point = entry.partition(":")
                    gtp("play %s %s" % (color, point))
                gtp("kata-set-param maxVisits %d" % int(request.get("maxVisits", 100)))
                return {"ok": True, "move": gtp("genmove %s" % request.get("color", "B"))}
            except (ValueError, OSError) as error:
                return {"ok": False, "error": str(error)}

    def cancel(self, request_id):
        if request_id == self.running_id:
            self.analysis.kill()
        return {"ok": True, "id": request_id}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.server.token and self.headers.get("Authorization") != "Bearer " + self.server.token:
            self.reply(401, {"ok": False, "error": "unauthorized"})
            return False
        return True

    def do_GET(self):
        if not self.authorized():
            return
        if self.path == "/health":
            self.reply(200, {"ok": True, "model": self.server.model})
        else:
            self.reply(404, {"ok": False, "error": "not found"})

    def do_POST(self):
        if not self.authorized():
            return
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            self.reply(400, {"ok": False, "error": "bad json"})
            return
        if self.path == "/analyze":
            self.reply(200, self.server.analyze(body))
        elif self.path == "/genmove":
            self.reply(200, self.server.genmove(body))
        elif self.path.startswith("/cancel/"):
            self.reply(200, self.server.cancel(self.path[len("/cancel/"):]))
        else:
            self.reply(404, {"ok": False, "error": "not found"})


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--weights", required=True)
    parser.add_argument("--token", default="")
    parser.add_argument("--model", default="")
    server = Server(parser.parse_args())
    try:
        server.serve_forever()
    finally:
        server.analysis.kill()
        server.gtp.kill()


if __name__ == "__main__":
    main()
