#!/usr/bin/env python3
"""Stand-in for the app's backend (the HTTP JSON API under /api/velsaro/app), which can't be had.

Holds its data in memory, seeded from data.json beside it, and does the real work on it: login
with the seeded admin issues a token that every other call requires; per-module list, create,
update and delete; menu counts computed from the data; ticket detail, replies and status; live
chat detail, messages after an id, replies and status; Surokkha Pay merchants with search, stats
from their payments, plan extension, block/enable and prices; payment methods; invoices; SMS
logs; and admin alerts by high-water-mark ids.
Run: python3 stubs/server.py --port 8089
"""
import argparse
import copy
import datetime
import json
import os
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BASE = "/api/velsaro/app"
MODULE_PATHS = {
    "stolen": "stolen", "manage/consultancy": "consultancy", "manage/contacts": "contacts",
    "manage/tickets": "tickets", "manage/live-chat": "live_chat",
    "manage/domain-extensions": "domain_ext", "manage/user-domains": "user_domains",
    "manage/user-hostings": "user_hostings", "manage/licenses": "licenses",
}
# The field a record of each module can't be saved without.
REQUIRED = {"stolen": "status", "consultancy": "name", "contacts": "name", "tickets": "subject",
            "live_chat": "visitor_name", "domain_ext": "extension", "user_domains": "domain",
            "user_hostings": "domain", "licenses": "domain_name"}

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DB = json.load(f)
LOCK = threading.Lock()
TOKENS = set()


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def today():
    return datetime.date.today()


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M")


def next_id(rows):
    return max((r["id"] for r in rows), default=0) + 1


def find(rows, rid):
    for r in rows:
        if r["id"] == rid:
            return r
    raise ApiError(404, "Not found")


def label(status):
    return str(status).replace("_", " ").title()


def module_row(key, row):
    out = dict(row)
    if "status" in out:
        out["status_label"] = label(out["status"])
    return out


def merchant_row(m):
    out = dict(m)
    pays = [p for p in DB["merchant_payments"] if p["merchant_id"] == m["id"]]
    out["paid_sum"] = sum(p["amount"] for p in pays)
    out["paid_count"] = len(pays)
    if m.get("expires_at"):
        left = (datetime.date.fromisoformat(m["expires_at"]) - today()).days
        out["days_left"], out["subscribed"] = left, left >= 0
    else:
        out["days_left"], out["subscribed"] = None, False
    return out


def menu():
    counts = {key: len(DB["modules"][key]) for key in MODULE_PATHS.values()}
    counts["tickets_open"] = sum(1 for t in DB["modules"]["tickets"] if t["status"] == "open")
    counts["pending_payments"] = sum(1 for i in DB["invoices"] if not i["is_paid"])
    counts["spay_merchants"] = len(DB["merchants"])
    return {"counts": counts}


def watermarks():
    return {"ticket_max_id": max((t["id"] for t in DB["modules"]["tickets"]), default=0),
            "ticket_reply_max_id": max((r["id"] for r in DB["ticket_replies"]), default=0),
            "merchant_max_id": max((m["id"] for m in DB["merchants"]), default=0)}


def alerts(q):
    t_max, r_max, m_max = (int(q.get(k, ["0"])[0]) for k in ("ticket_max_id", "ticket_reply_max_id", "merchant_max_id"))
    out = [{"type": "ticket", "id": t["id"], "title": "New ticket", "body": t["subject"]}
           for t in DB["modules"]["tickets"] if t["id"] > t_max]
    out += [{"type": "ticket", "id": r["ticket_id"], "reply_id": r["id"], "title": "New ticket reply", "body": r["message"]}
            for r in DB["ticket_replies"] if r["id"] > r_max and not r["is_admin"]]
    out += [{"type": "merchant", "id": m["id"], "title": "New merchant", "body": m["business_name"]}
            for m in DB["merchants"] if m["id"] > m_max]
    return {"alerts": out, "watermarks": watermarks()}


def route(method, path, q, body):
    if not path.startswith(BASE + "/"):
        raise ApiError(404, "Not found")
    path = path[len(BASE) + 1:]
    if (method, path) == ("POST", "login"):
        admin = DB["admin"]
        if body.get("email") != admin["email"] or body.get("password") != admin["password"]:
            raise ApiError(401, "Invalid email or password")
        token = secrets.token_hex(16)
        TOKENS.add(token)
        return {"token": token, "name": admin["name"]}
    if (method, path) == ("GET", "menu"):
        return menu()
    if (method, path) == ("GET", "alerts/init"):
        return {"watermarks": watermarks()}
    if (method, path) == ("GET", "alerts"):
        return alerts(q)
    if (method, path) == ("GET", "invoices"):
        return {"items": [module_row("invoices", i) for i in DB["invoices"]]}
    if (method, path) == ("GET", "sms-logs"):
        return {"items": DB["sms_logs"]}
    if path.startswith("spay/"):
        return spay(method, path[5:], q, body)
    m = re.fullmatch(r"(.+?)(?:/(\d+))?(?:/(reply|status|messages))?", path)
    key = MODULE_PATHS.get(m.group(1))
    if key is None:
        raise ApiError(404, "Not found")
    rows, rid, action = DB["modules"][key], m.group(2) and int(m.group(2)), m.group(3)
    if key == "tickets" and rid and (action or method == "GET"):
        return ticket_action(find(rows, rid), method, action, body)
    if key == "live_chat" and rid and (action or method == "GET"):
        return chat_action(find(rows, rid), method, action, q, body)
    if method == "GET" and not rid:
        return {"items": [module_row(key, r) for r in rows]}
    if method in ("POST", "PUT"):
        fields = {k: v for k, v in body.items() if k != "id"}
        value = fields.get(REQUIRED[key], "" if method == "POST" else None)
        if value is not None and not str(value).strip():
            raise ApiError(422, REQUIRED[key].replace("_", " ").capitalize() + " is required")
        if method == "POST" and not rid:
            row = {"id": next_id(rows), "created_at": now(), **fields}
            rows.append(row)
            return {"message": "Created", "item": module_row(key, row)}
        if method == "PUT" and rid:
            row = find(rows, rid)
            row.update(fields)
            return {"message": "Updated", "item": module_row(key, row)}
    if method == "DELETE" and rid:
        rows.remove(find(rows, rid))
        return {"message": "Deleted"}
    raise ApiError(405, "Method not allowed")


def ticket_action(ticket, method, action, body):
    if method == "GET" and action is None:
        return {"ticket": {k: v for k, v in ticket.items() if k != "origin"}, "origin": ticket.get("origin"),
                "replies": [r for r in DB["ticket_replies"] if r["ticket_id"] == ticket["id"]]}
    if method != "POST":
        raise ApiError(405, "Method not allowed")
    if action == "reply":
        text = str(body.get("message", "")).strip()
        if not text:
            raise ApiError(422, "Message is required")
        DB["ticket_replies"].append({"id": next_id(DB["ticket_replies"]), "ticket_id": ticket["id"], "message": text,
                                     "is_admin": True, "author_name": DB["admin"]["name"], "created_at": now()})
        ticket["status"] = "answered"
        return {"message": "Reply sent"}
    if action == "status":
        ticket["status"] = body.get("status") or ticket["status"]
        return {"message": "Status updated"}
    raise ApiError(405, "Method not allowed")


def chat_action(convo, method, action, q, body):
    msgs = [m for m in DB["live_chat_messages"] if m["conversation_id"] == convo["id"]]
    if method == "GET" and action is None:
        convo["admin_unread"] = 0
        return {"conversation": convo, "messages": msgs, "last_id": max((m["id"] for m in msgs), default=0)}
    if method == "GET" and action == "messages":
        after = int(q.get("after_id", ["0"])[0])
        return {"messages": [m for m in msgs if m["id"] > after], "status": convo["status"]}
    if method == "POST" and action == "reply":
        text = str(body.get("message", "")).strip()
        if not text:
            raise ApiError(422, "Message is required")
        msg = {"id": next_id(DB["live_chat_messages"]), "conversation_id": convo["id"], "sender": "admin",
               "sender_name": DB["admin"]["name"], "message": text, "created_at": now()}
        DB["live_chat_messages"].append(msg)
        convo["preview"], convo["last_message_at"] = text, msg["created_at"]
        return {"message": msg}
    if method == "POST" and action == "status":
        if body.get("status") not in ("open", "closed"):
            raise ApiError(422, "Unknown status")
        convo["status"] = body["status"]
        return {"message": "Status updated"}
    raise ApiError(405, "Method not allowed")


def spay(method, path, q, body):
    if (method, path) == ("GET", "merchants"):
        term = q.get("q", [""])[0].strip().lower()
        fields = ("business_name", "owner_name", "owner_email", "website_url")
        items = [merchant_row(m) for m in DB["merchants"]
                 if not term or any(term in str(m.get(f) or "").lower() for f in fields)]
        pays = DB["merchant_payments"]
        stats = {"total": len(DB["merchants"]),
                 "active": sum(1 for m in map(merchant_row, DB["merchants"])
                               if m["enabled"] and (m["free_service"] or m["subscribed"])),
                 "today": sum(p["amount"] for p in pays if p["date"] == today().isoformat()),
                 "volume": sum(p["amount"] for p in pays)}
        return {"items": items, "plans": DB["plans"], "prices": DB["prices"], "stats": stats}
    if (method, path) == ("POST", "prices"):
        for k in ("monthly", "semiannual", "yearly"):
            if int(body.get(k, 0)) <= 0:
                raise ApiError(422, "Every price must be above 0")
            DB["prices"][k] = int(body[k])
        return {"message": "Prices saved"}
    if (method, path) == ("GET", "methods"):
        return {"items": DB["payment_methods"]}
    m = re.fullmatch(r"(merchants|methods)/(\d+)/(extend|toggle)", path)
    if method != "POST" or not m:
        raise ApiError(404, "Not found")
    if m.group(1) == "methods":
        row = find(DB["payment_methods"], int(m.group(2)))
        row["enabled"] = not row["enabled"]
        return {"message": "Enabled" if row["enabled"] else "Disabled"}
    merchant = find(DB["merchants"], int(m.group(2)))
    if m.group(3) == "toggle":
        merchant["enabled"] = not merchant["enabled"]
        merchant["status"] = "active" if merchant["enabled"] else "blocked"
        return {"message": "Enabled" if merchant["enabled"] else "Blocked"}
    plan = next((p for p in DB["plans"] if p["key"] == body.get("plan")), None)
    if plan is None:
        raise ApiError(422, "Unknown plan")
    start = max(today(), datetime.date.fromisoformat(merchant["expires_at"]) if merchant.get("expires_at") else today())
    merchant["expires_at"] = (start + datetime.timedelta(days=plan["days"])).isoformat()
    merchant["plan"] = plan["label"]
    return {"message": "Extended to " + merchant["expires_at"]}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlparse(self.path)
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            auth = self.headers.get("Authorization", "")
            if url.path != BASE + "/login" and auth.removeprefix("Bearer ") not in TOKENS:
                raise ApiError(401, "Unauthorized")
            with LOCK:
                status, answer = 200, copy.deepcopy(route(self.command, url.path, parse_qs(url.query), body))
        except ApiError as e:
            status, answer = e.status, {"error": str(e)}
        except (ValueError, KeyError, TypeError) as e:
            status, answer = 400, {"error": "Bad request: %s" % e}
        data = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT", "8089")))
    port = parser.parse_args().port
    print("stub backend on http://localhost:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
