#!/usr/bin/env python3
"""Stand-in for the office server, which can't be had here: the five endpoints the app calls,
with state in memory, loaded from a JSON data file of users and applications.

    python3 stubs/oa_server.py PORT DATAFILE

Replies are {"code", "message", "data"}; a missing or unknown token gets HTTP 401.
"""
import json
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIRST_PORT = 20001


class State:
    def __init__(self, data):
        self.lock = threading.Lock()
        self.users = {u["token"]: u for u in data["users"]}
        self.apps = data["applications"]
        self.notices = []
        for app in self.apps:
            if app["status"] == 0:
                for user in self.users.values():
                    if user.get("approver"):
                        self.notice(user, app)

    def notice(self, user, app):
        self.notices.append({"id": len(self.notices) + 1, "user_id": user["id"], "type": "pending",
                             "is_read": 0, "apply_id": app["id"]})

    def list(self, user, body):
        now = time.time()
        mine = [a for a in self.apps if a["user_id"] == user["id"]]
        mine.sort(key=lambda a: (a["apply_at"], a["id"]), reverse=True)
        out = []
        for a in mine:
            status = a["status"]
            if status == 1 and a["expire_at"] < now:
                status = 3
            out.append({"id": a["id"], "hours": a["hours"], "status": status, "apply_at": a["apply_at"],
                        "port": a.get("port"), "uuid": a.get("uuid"),
                        "start_at": a.get("start_at"), "expire_at": a.get("expire_at")})
        return "ok", out

    def pending(self, user, body):
        if not user.get("approver"):
            return "无审批权限", None
        by_id = {u["id"]: u for u in self.users.values()}
        return "ok", [{"id": a["id"], "phone": by_id[a["user_id"]].get("phone", ""),
                       "email": by_id[a["user_id"]].get("email", ""), "hours": a["hours"],
                       "remark": a.get("remark", ""), "apply_at": a["apply_at"]}
                      for a in self.apps if a["status"] == 0]

    def approve(self, user, body):
        if not user.get("approver"):
            return "无审批权限", False
        app = next((a for a in self.apps if a["id"] == body.get("apply_id")), None)
        if app is None or app["status"] != 0:
            return "申请不存在或已处理", False
        action = body.get("action")
        if action == "reject":
            app["status"] = 2
        elif action == "approve":
            used = {a.get("port") for a in self.apps if a["status"] == 1}
            port = FIRST_PORT
            while port in used:
                port += 1
            now = int(time.time())
            app.update(status=1, port=port, uuid=str(uuid.uuid4()), start_at=now,
                       expire_at=now + app["hours"] * 3600)
        else:
            return "未知操作", False
        return "ok", True

    def notices_of(self, user, body):
        return "ok", [{k: n[k] for k in ("id", "type", "is_read", "apply_id")}
                      for n in self.notices if n["user_id"] == user["id"]]

    def notice_read(self, user, body):
        nid = body.get("id", 0)
        for n in self.notices:
            if n["user_id"] == user["id"] and nid in (0, n["id"]):
                n["is_read"] = 1
        return "ok", True


ROUTES = {
    ("GET", "/api/v1/user/vpn/list"): State.list,
    ("GET", "/api/v1/user/vpn/pending"): State.pending,
    ("POST", "/api/v1/user/vpn/approve"): State.approve,
    ("GET", "/api/v1/user/vpn/notices"): State.notices_of,
    ("POST", "/api/v1/user/vpn/notice-read"): State.notice_read,
}


class Handler(BaseHTTPRequestHandler):
    state = None

    def reply(self, status, code, message, data=None, with_data=True):
        body = {"code": code, "message": message}
        if with_data:
            body["data"] = data
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def handle_route(self):
        route = ROUTES.get((self.command, self.path.split("?")[0]))
        if route is None:
            return self.reply(404, 404, "not found")
        auth = self.headers.get("Authorization", "")
        user = self.state.users.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if user is None:
            return self.reply(401, 401, "未登录或登录已过期")
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, 400, "请求格式错误")
        with self.state.lock:
            message, data = route(self.state, user, body)
        # pending gives no "data" at all to a user who may not approve
        self.reply(200, 0 if data is not False else 1, message, data, data is not None)

    do_GET = do_POST = handle_route


def main():
    port, datafile = int(sys.argv[1]), sys.argv[2]
    with open(datafile, encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("office server stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
