#!/usr/bin/env python3
"""Stand-in for the Milnazaroor REST backend, which can't be had here.

A small working replacement, written from the app's own callers (MilnazaroorApi and the request
and response classes in data/): phone sign-in by one-time code, sessions, profiles, matches, a
rule-based coach in place of the AI model, insights, and the in-app update check with a placeholder
package to download. State is kept in memory. Sending the code by SMS is a plain stand-in: each
message goes to an outbox that is printed here and served at GET /outbox.

    python3 stubs/backend.py [--port 8085] [--version-code 63] [--version-name 1.1.0] [--update-required]
"""
import argparse
import hashlib
import io
import json
import re
import secrets
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OTP_TTL_SECONDS = 300

# Members who are there from the start, so that a new member has someone to match.
SEED_MEMBERS = [
    ("+15550000001", "Riya", 26, "Mumbai", ["Creative", "Coffee Lover", "Fitness"]),
    ("+15550000002", "Arjun", 29, "Bangalore", ["Gaming", "Tech Enthusiast", "Music Nerd"]),
    ("+15550000003", "Meera", 25, "Delhi", ["Reading", "Traveler", "Foodie"]),
    ("+15550000004", "Dev", 31, "Mumbai", ["Outdoorsy", "Fitness", "Pet Parent"]),
]

# Words of the kept coach messages that support each insight.
LOVE_LANGUAGES = {
    "physical touch": {"hug", "hugs", "cuddle", "cuddles", "touch", "hold", "kiss"},
    "quality time": {"time", "together", "date", "dates", "weekend", "evening"},
    "words of affirmation": {"compliment", "compliments", "words", "praise", "appreciated"},
    "acts of service": {"help", "helps", "support", "cook", "cooks", "care"},
    "receiving gifts": {"gift", "gifts", "surprise", "surprises", "present"},
}
ATTACHMENT = {
    "anxious": {"worry", "worried", "anxious", "afraid", "scared", "clingy", "ghosted"},
    "avoidant": {"space", "alone", "independent", "independence", "distance"},
    "secure": {"trust", "secure", "calm", "comfortable", "honest", "open"},
}
BONDING = {
    "shared activities": {"hike", "hiking", "cook", "travel", "play", "games", "run", "together"},
    "deep conversation": {"talk", "talking", "conversation", "conversations", "listen", "share"},
}
AFFECTION = {"love", "hug", "hugs", "cuddle", "kiss", "affection", "affectionate", "sweet", "warm"}
FANTASY = {"dream", "dreams", "fantasy", "imagine", "romantic", "adventure", "passion", "magic"}
INSECURITY = {"insecure", "jealous", "doubt", "worried", "afraid", "enough", "rejected", "ghosted"}
AESTHETICS = {"minimal", "vintage", "classic", "modern", "artsy", "cozy", "elegant", "colorful", "rustic"}


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


class Backend:
    def __init__(self, host, port, version_code, version_name, update_required):
        self.lock = threading.Lock()
        self.members = {}   # phone number -> member
        self.otps = {}      # phone number -> (code, expiry time)
        self.sessions = {}  # token -> phone number
        self.outbox = []
        self.base = f"http://{host}:{port}/"
        self.version_code = version_code
        self.version_name = version_name
        self.update_required = update_required
        self.apk_name = f"milnazaroor-{version_name}.apk"
        self.apk = self.placeholder_package()
        for phone, name, age, city, tags in SEED_MEMBERS:
            self.member(phone)["profile"] = {
                "first_name": name, "age": age, "city": city, "bio": "", "min_distance_km": 1,
                "max_distance_km": 50, "preference_tags": tags, "deal_breakers": [],
            }

    def placeholder_package(self):
        """No APK can be built here: the served file is a small zip standing in for one."""
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w") as archive:
            info = zipfile.ZipInfo("PLACEHOLDER.txt", date_time=(2026, 1, 1, 0, 0, 0))
            archive.writestr(info, f"Placeholder package for Milnazaroor {self.version_name} ({self.version_code})\n")
        return buffer.getvalue()

    def member(self, phone):
        if phone not in self.members:
            self.members[phone] = {"id": "u-" + secrets.token_hex(6), "phone": phone, "profile": None,
                                   "learning_paused": False, "signals": []}
        return self.members[phone]

    # ── routes ──────────────────────────────────────────────────────────────

    def handle(self, method, path, headers, body):
        if method == "GET" and path == "/outbox":
            return self.outbox
        if method == "GET" and path == "/api/v1/mobile/latest-version":
            return self.latest_version()
        if method == "GET" and path == "/downloads/" + self.apk_name:
            return self.apk
        if method == "POST" and path == "/api/v1/auth/request-otp":
            return self.request_otp(body)
        if method == "POST" and path == "/api/v1/auth/verify-otp":
            return self.verify_otp(body)
        routes = {
            ("GET", "/api/v1/profile/status"): self.profile_status,
            ("POST", "/api/v1/profile/onboarding"): self.save_profile,
            ("PATCH", "/api/v1/profile/preferences"): self.save_profile,
            ("GET", "/api/v1/matches"): self.matches,
            ("POST", "/api/v1/chat/send"): self.chat,
            ("GET", "/api/v1/profile/ai-insights"): self.insights,
            ("POST", "/api/v1/profile/reset-learning"): self.reset_learning,
            ("POST", "/api/v1/profile/pause-learning"): self.pause_learning,
            ("POST", "/api/v1/auth/logout"): self.logout,
        }
        if (method, path) not in routes:
            raise HttpError(404, f"No route for {method} {path}")
        token = headers.get("Authorization", "").removeprefix("Bearer ").strip()
        if token not in self.sessions:
            raise HttpError(401, "Not signed in")
        return routes[(method, path)](self.members[self.sessions[token]], body, token)

    def request_otp(self, body):
        phone = str(body.get("phone_number") or "").strip()
        if not phone:
            raise HttpError(400, "A phone number is required")
        code = f"{secrets.randbelow(10 ** 6):06d}"
        self.otps[phone] = (code, time.time() + OTP_TTL_SECONDS)
        message = {"to": phone, "channel": body.get("channel", "sms"),
                   "body": f"Your Milnazaroor code is {code}. It expires in {OTP_TTL_SECONDS // 60} minutes."}
        self.outbox.append(message)
        print(f"[outbox] to {phone}: {message['body']}", flush=True)
        return {"success": True, "expires_in_seconds": OTP_TTL_SECONDS}

    def verify_otp(self, body):
        phone = str(body.get("phone_number") or "").strip()
        code, expiry = self.otps.get(phone, (None, 0))
        if code is None or code != str(body.get("otp_code")) or time.time() > expiry:
            raise HttpError(401, "Invalid or expired code")
        del self.otps[phone]
        self.member(phone)
        token = secrets.token_urlsafe(32)
        self.sessions[token] = phone
        return {"success": True, "accessToken": token}

    def profile_status(self, member, body, token):
        profile = member["profile"]
        return {"onboarding_complete": profile is not None,
                "first_name": profile["first_name"] if profile else None,
                "learning_paused": member["learning_paused"]}

    def save_profile(self, member, body, token):
        first_name = str(body.get("first_name") or "").strip()
        city = str(body.get("city") or "").strip()
        age = body.get("age")
        if not first_name or not city:
            raise HttpError(400, "First name and city are required")
        if not isinstance(age, int) or age < 18:
            raise HttpError(400, "You must be 18 or older")
        member["profile"] = {
            "first_name": first_name, "age": age, "city": city, "bio": body.get("bio") or "",
            "min_distance_km": body.get("min_distance_km"), "max_distance_km": body.get("max_distance_km"),
            "preference_tags": list(body.get("preference_tags") or []),
            "deal_breakers": list(body.get("deal_breakers") or []),
        }
        return member["profile"]

    def matches(self, member, body, token):
        mine = member["profile"] or {}
        my_tags = {t.lower(): t for t in mine.get("preference_tags", [])}
        results = []
        for other in self.members.values():
            theirs = other["profile"]
            if other is member or theirs is None:
                continue
            their_tags = {t.lower() for t in theirs["preference_tags"]}
            shared = [my_tags[t] for t in my_tags if t in their_tags]
            union = set(my_tags) | their_tags
            same_city = mine.get("city", "").lower() == theirs["city"].lower()
            score = round(70 * len(shared) / max(len(union), 1) + (30 if same_city else 0), 1)
            reasons = [f"shared_interest:{t.lower()}" for t in shared] + (["same_city"] if same_city else [])
            parts = []
            if shared:
                parts.append("you both like " + " and ".join(shared))
            if same_city:
                parts.append(f"you both live in {theirs['city']}")
            text = " and ".join(parts) if parts else "nothing in common yet"
            explanation = text[0].upper() + text[1:] + "."
            results.append({"match_user_id": other["id"], "score": score, "explanation": explanation,
                            "reason_codes": reasons})
        results.sort(key=lambda m: m["score"], reverse=True)
        return {"matches": results}

    def chat(self, member, body, token):
        message = str(body.get("message") or "").strip()
        if not message:
            raise HttpError(400, "The message is empty")
        words = words_of([message])
        language = strongest(LOVE_LANGUAGES, words)
        gist = " ".join(message.split()[:12]) + ("…" if len(message.split()) > 12 else "")
        if language:
            reply = f"It sounds like {language} matters a lot to you. That's worth saying early on a date."
            follow_up = f"When did {language} last make you feel really close to someone?"
        else:
            reply = f"Thanks for telling me that. Let's look at what \"{gist}\" says about what you want."
            follow_up = "What would your ideal first date look like?"
        if not member["learning_paused"]:
            member["signals"].append(message)
        return {"reply_text": reply, "summary_segment": f"You shared: {gist}", "follow_up_question": follow_up}

    def insights(self, member, body, token):
        profile = member["profile"] or {}
        signals = member["signals"]
        words = words_of(signals)

        def level(vocabulary):
            hits = sum(words.count(w) for w in vocabulary)
            return min(10, hits * 3) if hits else None

        name = profile.get("first_name", "You")
        summary = f"{name} has shared {len(signals)} message(s) with the coach"
        language = strongest(LOVE_LANGUAGES, words)
        summary += f"; {language} stands out." if language else "; nothing stands out yet."
        return {
            "attachment_style": strongest(ATTACHMENT, words),
            "affection_level": level(AFFECTION),
            "fantasy_intensity": level(FANTASY),
            "love_language": language,
            "bonding_style": strongest(BONDING, words),
            "aesthetic_preferences": sorted({w for w in words if w in AESTHETICS}),
            "lifestyle_tags": list(profile.get("preference_tags", [])),
            "insecurity_score": level(INSECURITY),
            "source_signals": list(signals),
            "summary_text": summary,
        }

    def reset_learning(self, member, body, token):
        member["signals"].clear()
        return {"success": True}

    def pause_learning(self, member, body, token):
        member["learning_paused"] = True
        return {"success": True}

    def logout(self, member, body, token):
        del self.sessions[token]
        return {"success": True}

    def latest_version(self):
        return {
            "latest_version_code": self.version_code,
            "latest_version_name": self.version_name,
            "min_supported_version_code": 1,
            "update_required": self.update_required,
            "apk_url": f"{self.base}downloads/{self.apk_name}",
            "release_notes": f"Milnazaroor {self.version_name}: fixes and improvements.",
            "sha256": hashlib.sha256(self.apk).hexdigest(),
        }


def words_of(texts):
    return [w for text in texts for w in re.findall(r"[a-z']+", text.lower())]


def strongest(groups, words):
    """The group with the most of its words among these words, or None when none is there."""
    counts = {name: sum(words.count(w) for w in vocabulary) for name, vocabulary in groups.items()}
    best = max(counts, key=counts.get)
    return best if counts[best] else None


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def serve(self):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                try:
                    body = json.loads(raw) if raw else {}
                except ValueError:
                    raise HttpError(400, "The body is not JSON")
                with backend.lock:
                    result = backend.handle(self.command, self.path.split("?")[0], self.headers, body)
                if isinstance(result, bytes):
                    self.reply(200, result, "application/vnd.android.package-archive")
                else:
                    self.reply(200, json.dumps(result).encode(), "application/json")
            except HttpError as error:
                # The app shows an error body as it is, so errors are plain text.
                self.reply(error.status, error.message.encode(), "text/plain; charset=utf-8")

        def reply(self, status, data, content_type):
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = do_PATCH = serve

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Milnazaroor backend")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8085)
    parser.add_argument("--version-code", type=int, default=63, help="version code of the offered update")
    parser.add_argument("--version-name", default="1.1.0", help="version name of the offered update")
    parser.add_argument("--update-required", action="store_true", help="mark the offered update as required")
    args = parser.parse_args()
    backend = Backend(args.host, args.port, args.version_code, args.version_name, args.update_required)
    server = ThreadingHTTPServer((args.host, args.port), make_handler(backend))
    print(f"Milnazaroor backend stand-in on {backend.base}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
