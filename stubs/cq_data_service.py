#!/usr/bin/env python3
"""Stand-in for the CQ data service (the real server can't be had here): serves the URL templates
of src/main/res/values/strings.xml on localhost:8480 from the stores of stubs/stores.json.
It also stands in for the static-map renderer (which can't be had here either): a GET of
/maps/api/staticmap, direct or through it as an HTTP proxy, answers a plain PNG of one solid
colour as wide and high as its size parameter asks.

Run: python3 stubs/cq_data_service.py [port]. It prints a line for each request it answers.
Points are kept in memory per serialnumber and store, and start at 0."""

import json
import math
import os
import sys
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "stores.json"), encoding="utf-8") as f:
    STORES = json.load(f)

STORE_FIELDS = ("service_type", "subtext", "mac_address", "text", "name", "namehtml", "store_id",
                "address1", "address2", "city", "state", "zip", "phone", "email", "store_name",
                "operation_hours", "storeMessage", "code")
EARTH_RADIUS_M = 6371000.0
METRES_PER_MILE = 1609.344

points = {}  # (serialnumber, store_id) -> points
points_lock = threading.Lock()


def metres_between(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * EARTH_RADIUS_M * math.asin(math.sqrt(a))


def find_store(store_id):
    for store in STORES:
        if str(store["store_id"]) == str(store_id):
            return store
    return None


def store_object(store, serial, lat=None, lon=None):
    obj = {key: store[key] for key in STORE_FIELDS}
    with points_lock:
        obj["points"] = points.get((serial, store["store_id"]), 0)
    obj["loyalty_info_objects"] = sorted(store["offers"], key=lambda offer: offer["points"])
    if lat is not None:
        obj["distance"] = round(metres_between(lat, lon, store["lat"], store["lon"]) / METRES_PER_MILE, 3)
    return obj


def gps(p, serial):
    lat, lon, radius = float(p["geo_lat"]), float(p["geo_lon"]), float(p["radius"])
    near = [s for s in STORES if math.hypot(s["lat"] - lat, s["lon"] - lon) <= radius]
    return [store_object(s, serial, lat, lon) for s in near]


def zip_search(p, serial):
    return [store_object(s, serial) for s in STORES if s["zip"] == p["zip"]]


def ble(p, serial):
    return [store_object(s, serial) for s in STORES if s["mac_address"].lower() == p["mac_address"].lower()]


def geofence(p, serial):
    lat, lon = float(p["geo_lat"]), float(p["geo_lon"])
    for store in STORES:
        if metres_between(lat, lon, store["lat"], store["lon"]) <= store["geofence"]["radius"]:
            return {"status": "ok", "geofence-zone": {"id": store["store_id"], "message": store["geofence"]["message"]}}
    return {"status": "none"}


def loyalty_store(p, serial):
    store = find_store(p["store_id"])
    if store is None:
        return {"status": "error", "message": "unknown store"}
    key = (serial, store["store_id"])
    with points_lock:
        points[key] = points.get(key, 0) + 1
        return {"status": "ok", "points": points[key]}


def loyalty(p, serial):
    store = find_store(p["store_id"])
    if store is None:
        return {"status": "error", "message": "unknown store"}
    key = (serial, store["store_id"])
    with points_lock:
        have = points.get(key, 0)
        if p.get("code", "").lower() != store["code"].lower():
            return {"status": "error", "message": "wrong code", "points": have}
        offer = next((o for o in store["offers"] if str(o["offer_id"]) == p.get("offerID")), None)
        if offer is None:
            return {"status": "error", "message": "unknown offer", "points": have}
        if have < offer["points"]:
            return {"status": "error", "message": "not enough points", "points": have}
        points[key] = have - offer["points"]
        return {"status": "ok", "points": points[key]}


def recorded(p, serial):
    return {"status": "ok"}


MAP_COLOUR = b"\xcc\xe0\xc8"  # pale green, one solid colour


def png(width, height):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\x00" + MAP_COLOUR * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


ROUTES = {"/gps": gps, "/zip_search": zip_search, "/ble": ble, "/geofence": geofence,
          "/loyalty_store": loyalty_store, "/loyalty": loyalty, "/analytics": recorded,
          "/downloads": recorded}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, kind, body):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer(self, form=""):
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        params.update({k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()})
        route = ROUTES.get(url.path)
        try:
            if route is None:
                status, result = 404, {"status": "error", "message": "unknown path"}
            else:
                status, result = 200, route(params, params.get("serialnumber", ""))
        except (KeyError, ValueError) as e:
            status, result = 400, {"status": "error", "message": "bad request: %s" % e}
        self.send(status, "application/json", json.dumps(result).encode("utf-8"))
        shown = " ".join("%s=%s" % kv for kv in sorted(params.items()))
        outcome = "%d stores" % len(result) if isinstance(result, list) else result.get("status")
        print("%s %s %s -> %d %s" % (self.command, url.path, shown, status, outcome), flush=True)

    def static_map(self):
        url = urlparse(self.path)
        size = parse_qs(url.query).get("size", [""])[0]
        try:
            width, height = (int(n) for n in size.split("x"))
            status, body, kind = 200, png(width, height), "image/png"
        except ValueError:
            status, body, kind = 400, b"bad size", "text/plain"
        self.send(status, kind, body)
        print("%s %s size=%s -> %d %s" % (self.command, url.path, size, status, kind), flush=True)

    def do_GET(self):
        if urlparse(self.path).path == "/maps/api/staticmap":
            self.static_map()
        else:
            self.answer()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer(self.rfile.read(length).decode("utf-8"))

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8480
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("CQ data service stand-in on http://localhost:%d/" % port, flush=True)
    server.serve_forever()
