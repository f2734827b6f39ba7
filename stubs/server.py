#!/usr/bin/env python3
"""Stand-in for the app's back-end services, one server on 127.0.0.1 (stubs/, not the real services):
the command service (/api/v1/openclaw/...), the HID profile service (/v1/yoonit/...), the action worker
(/action, a plain stand-in for the game's input device), the chat service (/v1/molt/chat, a plain stand-in
for the chat model) and the TTS worker (/speak, speech made by espeak-ng). Its data is stubs/data.json.

    python3 stubs/server.py --port 8787
"""
import argparse
import json
import os
import subprocess
import tempfile
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
PROFILES = {p["id"]: p for p in DATA["profiles"]}
SESSIONS = {}  # session id -> profile id or None
ACTIONS = {}  # token -> (time posted, status, error)
LOCK = threading.Lock()
ACTION_DELAY_S = 0.15  # how long the input device takes to press a key


def match_command(text, profile_id):
    """Finds the voice command whose phrase or an alias is in the text."""
    text = text.lower().strip()
    profiles = [PROFILES[profile_id]] if profile_id in PROFILES else DATA["profiles"]
    for profile in profiles:
        for command in profile["commands"]:
            if text == command["phrase"]:
                return profile, command, 1, 1.0
            for name in [command["phrase"]] + command["aliases"]:
                if name in text.split() or (" " in name and name in text):
                    return profile, command, 2, round(len(name) / max(len(text), 1), 2)
    return None, None, 3, 0.0


def openclaw_command(body):
    text = body.get("text", "")
    profile_id = body.get("profile_id") or SESSIONS.get(body.get("session_id"))
    profile, command, tier, confidence = match_command(text, profile_id)
    credits = round(0.001 * len(text.split()) * tier, 4)
    if command is None:
        return {"matched": False, "tier": tier, "confidence": confidence, "voice_command": None, "hid_commands": [],
                "credits_used": credits, "message": "no command matches", "interpretation": f'No command for "{text}"'}
    return {"matched": True, "tier": tier, "confidence": confidence, "voice_command": command["phrase"],
            "hid_commands": command["hid_commands"], "credits_used": credits, "message": "matched",
            "interpretation": f'{command["phrase"].capitalize()} ({command["category"]}, {profile["game_name"]})'}


def chat_reply(body):
    message = body.get("message", "")
    name = DATA["champions"].get(body.get("champion_id"), body.get("champion_id") or "Champion")
    words = message.lower().split()
    emotion = next((e for e, keys in DATA["emotion_words"].items() if any(k in words for k in keys)), "idle")
    turns = len(body.get("history", []))
    return {"text": f'{name} ({emotion}, turn {turns + 1}): you said "{message}"', "emotion": emotion}


def speak(body):
    voice = DATA["voices"].get(body.get("voice"))
    if voice is None or not body.get("text"):
        return None
    with tempfile.NamedTemporaryFile(suffix=".wav") as out:
        subprocess.run(["espeak-ng", "-v", voice, "-w", out.name, body["text"]], check=True)
        return open(out.name, "rb").read()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, payload=None, content_type="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode() if payload is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("Authorization", "").startswith("Bearer ") and len(self.headers["Authorization"]) > 7:
            return True
        self.send(401, {"error": "missing bearer key"})
        return False

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/action/status":
            with LOCK:
                action = ACTIONS.get(query.get("token"))
            if action is None:
                return self.send(404, {"error": "unknown token"})
            posted, status, error = action
            if time.time() - posted < ACTION_DELAY_S:
                return self.send(200, {"status": "pending"})
            return self.send(200, {"status": status, "completed_at": int((posted + ACTION_DELAY_S) * 1000), "error": error})
        if url.path.startswith("/v1/yoonit/") and not self.authorized():
            return None
        if url.path == "/v1/yoonit/profiles":
            found = [p for p in DATA["profiles"]
                     if query.get("game_name", p["game_name"]) == p["game_name"]
                     and query.get("is_public", str(p["is_public"]).lower()) == str(p["is_public"]).lower()]
            page, limit = int(query.get("page", 1)), int(query.get("limit", 20))
            return self.send(200, {"data": found[(page - 1) * limit:page * limit], "total": len(found),
                                   "page": page, "limit": limit})
        if url.path.startswith("/v1/yoonit/profiles/"):
            profile = PROFILES.get(url.path.rsplit("/", 1)[1])
            return self.send(200, profile) if profile else self.send(404, {"error": "unknown profile"})
        if url.path == "/v1/yoonit/commands":
            profile = PROFILES.get(query.get("profile_id"))
            if profile is None:
                return self.send(404, {"error": "unknown profile"})
            return self.send(200, [dict(c, profile_id=profile["id"]) for c in profile["commands"]])
        return self.send(404, {"error": "not found"})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        path = urlparse(self.path).path
        if path == "/action":
            if body.get("intent") not in DATA["intents"]:
                return self.send(400, {"error": "unknown intent"})
            if body.get("key") not in DATA["keys"]:
                return self.send(200, {"status": "error", "error": f'cannot press {body.get("key")}'})
            token = uuid.uuid4().hex
            with LOCK:
                ACTIONS[token] = (time.time(), "completed", None)
            return self.send(200, {"token": token, "status": "queued"})
        if path == "/speak":
            audio = speak(body)
            return self.send(200, audio, "audio/wav") if audio else self.send(400, {"error": "unknown voice or no text"})
        if path not in ("/api/v1/openclaw/session/start", "/api/v1/openclaw/command",
                        "/api/v1/openclaw/session/end", "/v1/molt/chat"):
            return self.send(404, {"error": "not found"})
        if not self.authorized():
            return None
        if path == "/v1/molt/chat":
            return self.send(200, chat_reply(body))
        if path == "/api/v1/openclaw/command":
            return self.send(200, openclaw_command(body))
        if path == "/api/v1/openclaw/session/start":
            profile_id = body.get("profile_id")
            if profile_id is not None and profile_id not in PROFILES:
                return self.send(404, {"error": "unknown profile"})
            session_id = uuid.uuid4().hex
            with LOCK:
                SESSIONS[session_id] = profile_id
            game = PROFILES[profile_id]["game_name"] if profile_id else None
            return self.send(200, {"session_id": session_id, "profile_id": profile_id, "game_name": game})
        with LOCK:
            if body.get("session_id") not in SESSIONS:
                return self.send(404, {"error": "session not open"})
            del SESSIONS[body["session_id"]]
        return self.send(200, {"ended": True})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("STUBS_PORT", 8787)))
    port = parser.parse_args().port
    print(f"stubs listening on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
