#!/usr/bin/env python3
"""Stand-in for the Lanletia sync server, which can't be had here: a small working replacement that
serves just what LanletiaSyncClient calls, on loopback only.

  GET  /api/status  the status computed from the preparations file (read anew on each request):
                    counts, a revision derived from its content, the latest title and time.
  POST /api/merge   the uploaded .jwlibrary (a zip) comes back with every entry it had plus
                    lanletia_preparations.json holding the preparations; counts and revision in
                    X-Lanletia-* headers.
Both need "Authorization: Bearer <token>" (else 401); an empty or non-zip upload gets 400.

    python3 stubs/sync_server.py --port 8765 --token <16+ chars> --data stubs/preparations.json
"""
import argparse
import hashlib
import io
import json
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ENTRY = "lanletia_preparations.json"


def load_status(path):
    raw = open(path, "rb").read()
    preps = json.loads(raw)["preparations"]
    latest = max(preps, key=lambda p: p.get("updatedAt", ""), default={})
    total = lambda key: sum(len(p.get(key, [])) for p in preps)
    status = {
        "revision": hashlib.sha256(raw).hexdigest()[:16],
        "updatedAt": latest.get("updatedAt"),
        "preparationsCount": len(preps),
        "inputFieldsCount": total("inputFields"),
        "notesCount": total("notes"),
        "highlightsCount": total("highlights"),
        "latestTitle": latest.get("title"),
    }
    return status, preps


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=b"", kind="application/json", headers=()):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        if self.headers.get("Authorization") == "Bearer " + self.server.token:
            return True
        self.reply(401, b'{"error":"unauthorized"}')
        return False

    def do_GET(self):
        if self.path != "/api/status":
            return self.reply(404)
        if self.authorized():
            status, _ = load_status(self.server.data)
            self.reply(200, json.dumps(status).encode())

    def do_POST(self):
        if self.path != "/api/merge":
            return self.reply(404)
        upload = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.authorized():
            return
        if not upload or not zipfile.is_zipfile(io.BytesIO(upload)):
            return self.reply(400, b'{"error":"empty or invalid backup"}')
        status, preps = load_status(self.server.data)
        merged = io.BytesIO()
        with zipfile.ZipFile(io.BytesIO(upload)) as src, zipfile.ZipFile(merged, "w", zipfile.ZIP_DEFLATED) as out:
            for item in src.infolist():
                if item.filename != ENTRY:
                    out.writestr(item, src.read(item))
            out.writestr(ENTRY, json.dumps({"revision": status["revision"], "preparations": preps}))
        headers = [("X-Lanletia-Revision", status["revision"]),
                   ("X-Lanletia-Input-Fields", str(status["inputFieldsCount"])),
                   ("X-Lanletia-Notes", str(status["notesCount"])),
                   ("X-Lanletia-Highlights", str(status["highlightsCount"]))]
        self.reply(200, merged.getvalue(), "application/octet-stream", headers)


if __name__ == "__main__":
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    args.add_argument("--port", type=int, default=8765)
    args.add_argument("--token", required=True)
    args.add_argument("--data", default="stubs/preparations.json")
    opts = args.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    server.token, server.data = opts.token, opts.data
    print(f"sync stub on http://127.0.0.1:{opts.port}", flush=True)
    server.serve_forever()
