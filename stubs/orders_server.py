#!/usr/bin/env python3
"""Stand-in for the orders server's PHP scripts under /php/agency/ (the real server can't be had here).

A small working replacement on 127.0.0.1: it reads its answers from, and writes uploads to, a SQLite file
that is created from seed.sql beside this file on first start.
    python3 stubs/orders_server.py [--port N] [--db FILE]     (port 0 = a free one; prints the port)
"""
import argparse, json, os, sqlite3, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

LISTS = {  # path -> the rows the app downloads, with the keys it reads
    "company.php": "SELECT cname FROM companies",
    "product2.php": "SELECT ccompanyid, cname, cuom, nid, npurrate, nperunit, nstock, nqty, norderby FROM products",
    "customer2.php": "SELECT cname, cgroupid, ccity, npartyid, cphone FROM customers",
    "route.php": "SELECT nid, cname FROM routes",
}


def login(db, form):
    row = db.execute("SELECT server, dbname, username, showpceperunit, showrate, showstock FROM devices"
                     " WHERE devicecode = ?", (form.get("devicecode", ""),)).fetchone()
    if row is None:
        return {"success": "0", "message": "Unknown device code."}
    return dict(row, success="1", message="Signed in.")


def upload_order(db, form):
    try:
        columns = [json.loads(form.get(key, "")) for key in ("Name", "ID", "Qty", "uom")]
    except ValueError:
        columns = []
    if not columns or not columns[0] or any(len(c) != len(columns[0]) for c in columns):
        return {"success": "0", "message": "Invalid order."}
    db.executemany("INSERT INTO orders (devicecode, partyid, customer, nid, qty, uom) VALUES (?, ?, ?, ?, ?, ?)",
                   [(form.get("devicecode"), form.get("partyid")) + line for line in zip(*columns)])
    return {"success": "1", "message": "Order saved."}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        script = self.path.split("?")[0]
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        name = script.rsplit("/", 1)[-1]
        with self.server.lock, self.server.db as db:
            if not script.startswith("/php/agency/"):
                reply = None
            elif name in LISTS:
                reply = [dict(row) for row in db.execute(LISTS[name])]
            elif name == "login.php":
                reply = login(db, form)
            elif name == "UploadOrder3.php":
                reply = upload_order(db, form)
            else:
                reply = None
        if reply is None:
            self.send_error(404)
            return
        body = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--db", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "orders.db"))
    args = parser.parse_args()
    new = not os.path.exists(args.db)
    db = sqlite3.connect(args.db, check_same_thread=False)
    db.row_factory = sqlite3.Row
    if new:
        with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.sql")) as seed:
            db.executescript(seed.read())
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.db, server.lock = db, threading.Lock()
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
