#!/usr/bin/env python3
"""Stand-in for the remote DRM service's playback API. An HTTPS proxy on 127.0.0.1 that answers
CONNECT with 200 and serves the tunnel itself over TLS, with a self-signed certificate made at
first start beside this file (truststore.p12, password changeit, for Java).
Usage: python3 stubs/playback_api.py [port, 8443]. Environment: DRMX_SITE_ID, DRMX_SITE_KEY,
DRMX_ACCESS_KEY; DRMX_DEVICE_SDK=0 for a plan without device SDK; DRMX_RATE_LIMIT (30 a minute)."""
import datetime, hashlib, hmac, json, os, re, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

env = os.environ.get
HERE = os.path.dirname(os.path.abspath(__file__))
CERT, KEY, STORE = (os.path.join(HERE, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
SITE, CLIENT_ID = env("DRMX_SITE_ID", "3f2a9c10-5b7d-4e21-9a6f-0c8e1d2b4a77"), env("DRMX_SITE_KEY", "example-site-key")
SECRET, DEVICE_SDK = env("DRMX_ACCESS_KEY", "example-access-key"), env("DRMX_DEVICE_SDK") != "0"
RATE_LIMIT, recent, lock = int(env("DRMX_RATE_LIMIT", "30")), {}, threading.Lock()


def session(path, headers, body):
    """Works out the status and JSON answer to one request."""
    if not re.fullmatch(r"/api/v1/playback/environments/[^/]+/sessions", path):
        return 404, {"code": "not_found"}
    if path.split("/")[5] != SITE or headers["X-DRMX-Client-Id"] != CLIENT_ID or headers["X-DRMX-Client-Secret"] != SECRET:
        return 401, {"code": "invalid_credentials"}
    try:
        req = json.loads(body)
    except ValueError:
        req = None
    subject, content, drm = (req.get(k) if isinstance(req, dict) else None for k in ("subject", "contentId", "drmSystem"))
    if not (subject and content and drm):
        return 400, {"code": "invalid_request"}
    if req.get("deviceSdk") and not DEVICE_SDK:
        return 403, {"code": "device_sdk_plan_required"}
    now = time.time()
    with lock:
        times = recent[subject] = [t for t in recent.get(subject, []) if t > now - 60] + [now]
    if len(times) > RATE_LIMIT:
        return 429, {"code": "rate_limited"}
    kind = ((req.get("platformCapabilities") or {}).get("manifestTypes") or ["dash"])[0]
    expires = datetime.datetime.fromtimestamp(int(now) + 3600, datetime.timezone.utc).isoformat()
    out = {"contractVersion": 1, "contentId": content, "contentType": req.get("contentType"), "drmSystem": drm, "manifestType": kind,
           "manifestUrl": f"https://media.stand-in.invalid/{content}/manifest.{'m3u8' if kind == 'hls' else 'mpd'}",
           "licenseUrl": f"https://license.stand-in.invalid/{drm}", "expiresAt": expires,
           "token": hmac.new(SECRET.encode(), f"{subject}|{content}|{drm}|{expires}".encode(), hashlib.sha256).hexdigest()}
    if req.get("licensePolicyTemplate"):
        out["licensePolicyTemplate"] = req["licensePolicyTemplate"]
    return 200, out


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        """Accepts the tunnel, then serves what comes through it over TLS."""
        self.send_response(200)
        self.end_headers()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile("rb"), self.connection.makefile("wb")

    def __getattr__(self, name):
        """POST may ask for a session; any other method gets 404."""
        if not name.startswith("do_"):
            raise AttributeError(name)
        return lambda: self.reply(*session(self.path if name == "do_POST" else "", self.headers, self.rfile.read(int(self.headers["Content-Length"] or 0))))

    def reply(self, status, answer):
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    if not os.path.exists(STORE):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=stand-in", "-keyout", KEY, "-out", CERT], check=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-file", CERT, "-keystore", STORE, "-storepass", "changeit"], check=True)
    server = ThreadingHTTPServer(("127.0.0.1", int((sys.argv + ["8443"])[1])), Handler)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(CERT, KEY)
    print(f"playback API stand-in on 127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
