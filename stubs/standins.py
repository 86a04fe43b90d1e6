#!/usr/bin/env python3
"""Stand-ins for the servers Orbita TV reads, which can't be reached here. None of them is the real
service: each serves what the app reads, in the layout its code checks, made up on this machine.

- world (http, port 8081, /game-worlds/orbita/): the game's world server. One sample hour of
  port-summary.json, current-station.json, radar.json, radio/index.json and its radio day; the
  release changes every two minutes and moves one radar contact to its next phase. Also
  android-tv/latest.json and the update APK it describes (built by aapt into target/).
- views (http, port 8082, /assets/arcade/views/): the views server. The orbital station's current
  block names the state of the current hour, which gives a 3840x2160 placeholder picture, a small
  placeholder mp4 and the scene inputs, each file with its real sha256 and size. The layout:
    themes/orbital-station/current.json
      {"schema": 1, "theme": id, "renditions": {device: {"state": url}}}
    themes/orbital-station/<device>/<yyyymmddhh>.json
      {"schema": 1, "theme", "device", "title", "valid_from", "valid_until",
       "image": {"url", "sha256", "bytes", "width", "height", "format"},
       "video": {"url", "sha256", "bytes"}, "inputs": {"space": {...}, "space_scene": {...}}}
- orbits (http, port 8083): the JPL Horizons API (/api/horizons.api: the Moon on a circular orbit
  for the requested hours) and NOAA SWPC JSON (/json/...: wind, X-ray flux and flares stamped
  from the current time).
- radio (https, port 8443, /orbita-1 and /orbita-2): an endless audio byte stream.

Run: standins.py DIR, where DIR holds cert.pem and key.pem for the radio and receives the
generated media. Stop with SIGTERM or Ctrl-C.
"""
import hashlib, json, math, os, ssl, struct, sys, threading, time, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

WORLD, VIEWS, ORBITS, RADIO = 8081, 8082, 8083, 8443
VIEWS_BASE = f"http://localhost:{VIEWS}/assets/arcade/views/"
THEME, DEVICE = "orbital-station", "desktop_3840x2160"
ROOT = os.path.dirname(os.path.abspath(__file__))
APK = os.path.join(ROOT, "..", "target", "orbita-update.apk")


def png(width, height):
    """A dark sky with one lit planet disc."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    sky, planet, cx, cy, r = bytes((13, 26, 44)), bytes((70, 130, 170)), width * 0.62, height * 0.55, height * 0.3
    rows = []
    for y in range(height):
        half = math.sqrt(max(0.0, r * r - (y - cy) ** 2))
        left, right = int(cx - half), int(cx + half)
        rows.append(b"\0" + sky * left + planet * (right - left) + sky * (width - right))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(b"".join(rows), 6)) + chunk(b"IEND", b"")


def mp4():
    """A placeholder ISO media file: ftyp, an empty free box and a small mdat."""
    box = lambda kind, data: struct.pack(">I", 8 + len(data)) + kind + data
    return box(b"ftyp", b"isom" + struct.pack(">I", 512) + b"isomiso2mp41") + box(b"free", b"") + box(b"mdat", bytes(range(256)) * 8)


def described(data):
    return {"sha256": hashlib.sha256(data).hexdigest(), "bytes": len(data)}


def now():
    return datetime.now(timezone.utc)


def stamp(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%S+00:00")


def world_document(path):
    moment = now()
    hour = moment.replace(minute=0, second=0, microsecond=0)
    release = f"{hour:%Y%m%d%H}-{moment.minute // 2}"
    head = {"schema": 1, "hour": stamp(hour), "releaseId": release}
    day = f"{hour:%Y-%m-%d}"
    at = lambda minutes: stamp(hour + timedelta(minutes=minutes))
    phases = ["approach", "holding", "berth", "departure", "flyby"]
    step = moment.minute // 2
    signals = [{"title": "Давление в шлюзе B", "detail": "98,1 кПа", "level": "warning", "incident": "lock-b"},
               {"title": "Солнечная батарея 3", "detail": "−12 % тока", "level": "normal", "incident": "array-3"}]
    if path == "port-summary.json":
        return dict(head, events=[{"at": at(5), "text": "«Заря-7» подтвердила окно стыковки"},
                                  {"at": at(18), "text": "Смена вахты у причала A"},
                                  {"at": at(31), "text": "Груз для оранжереи принят на склад"}],
                    population={"crew": 24, "guests": 7},
                    movements={"next": {"arrival": {"ship": "Заря-7", "plannedAt": at(50), "estimatedAt": at(54)}}},
                    stationStatus={"signals": signals})
    if path == "current-station.json":
        return dict(head, people={"p1": {"name": "Ирина Волкова"}, "p2": {"name": "Андрей Ким"}, "p3": {"name": "Тамара Орлова"}},
                    places={"dock-a": "Причал A"}, access={},
                    watch=[{"id": "w1", "title": "Диспетчер порта", "person": "p1"},
                           {"id": "w2", "title": "Инженер жизнеобеспечения", "person": "p2"},
                           {"id": "w3", "title": "Связист", "person": "p3"}],
                    stationStatus={"signals": signals})
    if path == "radar.json":
        ships = ["Заря-7", "Вега", "Буревестник", "Ладога"]
        return dict(head, contacts=[{"id": f"c{i}", "flight": f"F{i}", "label": ship, "phase": phases[(i + step) % len(phases)]}
                                    for i, ship in enumerate(ships)],
                    sectors=[{"id": "A", "state": "occupied"}, {"id": "B", "state": "clear"}, {"id": "C", "state": "limited"}],
                    forecast=[])
    if path == "radio/index.json":
        return dict(head, days=[{"date": day}])
    if path == f"radio/{day}.json":
        return {"schema": 1, "date": day, "entries": [
            {"id": f"{release}-2", "at": at(40), "messages": [
                {"from": {"name": "Заря-7"}, "to": {"name": "Диспетчер"}, "text": "Прошу коридор к причалу A"},
                {"from": {"name": "Диспетчер"}, "to": {"name": "Заря-7"}, "text": "Коридор свободен, скорость 2 м/с"}]},
            {"id": f"{release}-1", "at": at(12), "messages": [
                {"from": {"name": "Вега"}, "to": {"name": "Диспетчер"}, "text": "Ожидаю в зоне B"}]}]}
    if path == "android-tv/latest.json" and os.path.isfile(APK):
        with open(APK, "rb") as handle:
            apk = described(handle.read())
        return {"schema": 1, "packageName": "ru.melredor.orbita", "versionCode": 2, "versionName": "0.2",
                "minSdk": 26, "apk": dict(apk, href="orbita-tv-0.2.apk")}
    return None


class Files:
    def __init__(self, folder):
        self.picture, self.video = png(3840, 2160), mp4()
        for name, data in (("station-4k.png", self.picture), ("station-4k.mp4", self.video)):
            with open(os.path.join(folder, name), "wb") as handle:
                handle.write(data)


def views_document(path, files):
    moment = now()
    hour = moment.replace(minute=0, second=0, microsecond=0)
    if path == f"themes/{THEME}/current.json":
        return {"schema": 1, "theme": THEME,
                "renditions": {DEVICE: {"state": f"{VIEWS_BASE}themes/{THEME}/{DEVICE}/{hour:%Y%m%d%H}.json"}}}
    if path == f"themes/{THEME}/{DEVICE}/{hour:%Y%m%d%H}.json":
        phase = (moment.timestamp() % 5400) / 5400 * 360
        moon = [math.cos(math.radians(phase)), math.sin(math.radians(phase)), 0.05]
        return {"schema": 1, "theme": THEME, "device": DEVICE, "title": "Орбитальная станция · вид 4K",
                "valid_from": stamp(hour), "valid_until": stamp(hour + timedelta(hours=1)),
                "image": dict(described(files.picture), url=f"{VIEWS_BASE}collections/{THEME}/files/station-4k.png",
                              width=3840, height=2160, format="png"),
                "video": dict(described(files.video), url=f"{VIEWS_BASE}collections/{THEME}/videos/station-4k.mp4"),
                "inputs": {"space": {"orbit_phase": round(phase, 1), "station_sunlit_fraction": 0.6, "moon_occulted": 0},
                           "space_scene": {"camera": {"right_gcrs": [1, 0, 0]},
                                           "ephemerides": {"bodies": {"moon": {"apparent": {"unit_vector": moon, "distance_km": 384400}}}}}}}
    return None


def moon_row(seconds):
    angle = 2 * math.pi * ((seconds - 946728000) / 86400.0) / 27.321661
    tilt, radius = math.radians(5.145), 384400.0
    jd = seconds / 86400.0 + 2440587.5
    when = datetime.fromtimestamp(seconds, timezone.utc).strftime("A.D. %Y-%b-%d %H:%M:%S.0000")
    return (f"{jd:.9f}, {when}, {radius * math.cos(angle):.6E}, {radius * math.sin(angle) * math.cos(tilt):.6E}, "
            f"{radius * math.sin(angle) * math.sin(tilt):.6E},")


def horizons(query):
    times = []
    for key in ("START_TIME", "STOP_TIME"):
        value = query.get(key, [""])[0].strip("'")
        times.append(int(datetime.strptime(value, "%Y-%m-%d %H:%M").replace(tzinfo=timezone.utc).timestamp()))
    rows = [moon_row(t) for t in range(times[0], min(times[1], times[0] + 99 * 3600) + 1, 3600)]
    return {"signature": {"source": "NASA/JPL Horizons API", "version": "1.2"},
            "result": "Target body name: Moon (301)\n$$SOE\n" + "\n".join(rows) + "\n$$EOE\n"}


def swpc(path):
    moment = now()
    tag = lambda minutes: (moment - timedelta(minutes=minutes)).strftime("%Y-%m-%dT%H:%M:%S")
    if path == "rtsw/rtsw_wind_1m.json":
        return [{"time_tag": tag(m), "active": True, "overall_quality": 0, "source": "ACE",
                 "proton_speed": 400 + 30 * math.sin(moment.timestamp() / 600 + m), "proton_density": 5.2} for m in (3, 2, 1)]
    if path == "goes/primary/xrays-6-hour.json":
        return [{"time_tag": tag(m), "energy": band, "flux": 2.5e-6 if band == "0.1-0.8nm" else 3e-8, "satellite": 18}
                for m in (2, 1) for band in ("0.05-0.4nm", "0.1-0.8nm")]
    if path == "goes/primary/xray-flares-7-day.json":
        return [{"max_time": tag(95), "max_class": "M1.2"}, {"max_time": tag(20), "max_class": "C4.7"}]
    return None


class Handler(BaseHTTPRequestHandler):
    files = None

    def log_message(self, *args):
        pass

    def reply(self, body, kind="application/json"):
        if body is None:
            self.send_error(404)
            return
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        tag = '"' + hashlib.sha256(body).hexdigest()[:32] + '"'
        if self.headers.get("If-None-Match") == tag:
            self.send_response(304)
            self.end_headers()
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("ETag", tag)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        port = self.server.server_address[1]
        if port == WORLD and url.path.startswith("/game-worlds/orbita/"):
            path = url.path[len("/game-worlds/orbita/"):]
            if path == "android-tv/orbita-tv-0.2.apk" and os.path.isfile(APK):
                with open(APK, "rb") as handle:
                    return self.reply(handle.read(), "application/vnd.android.package-archive")
            return self.reply(world_document(path))
        if port == VIEWS and url.path.startswith("/assets/arcade/views/"):
            path = url.path[len("/assets/arcade/views/"):]
            if path == f"collections/{THEME}/files/station-4k.png":
                return self.reply(self.files.picture, "image/png")
            if path == f"collections/{THEME}/videos/station-4k.mp4":
                return self.reply(self.files.video, "video/mp4")
            return self.reply(views_document(path, self.files))
        if port == ORBITS and url.path == "/api/horizons.api":
            try:
                return self.reply(horizons(parse_qs(url.query)))
            except ValueError:
                return self.send_error(400)
        if port == ORBITS and url.path.startswith("/json/"):
            return self.reply(swpc(url.path[len("/json/"):]))
        if port == RADIO and url.path in ("/orbita-1", "/orbita-2"):
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.end_headers()
            try:
                while True:
                    self.wfile.write(bytes(range(256)) * 16)
                    self.wfile.flush()
                    time.sleep(0.25)
            except (BrokenPipeError, ConnectionResetError, ssl.SSLError):
                return
        self.send_error(404)


def main(folder):
    Handler.files = Files(folder)
    servers = [ThreadingHTTPServer(("localhost", port), Handler) for port in (WORLD, VIEWS, ORBITS, RADIO)]
    secure = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    secure.load_cert_chain(os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem"))
    servers[-1].socket = secure.wrap_socket(servers[-1].socket, server_side=True)
    for server in servers:
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stand-ins ready", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1])
