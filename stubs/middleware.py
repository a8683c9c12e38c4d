#!/usr/bin/env python3
"""Stand-in for the IPTV middleware (the real one is not here).

A small HTTP server that answers the app's calls (api/...) from the data file beside it
(middleware.json): the menu, an EPG computed around the current time, OSD, descriptions,
search, top 10, messages, bookmarks, reminders, registration and the channel order, all kept
in memory while it runs. It also serves the channel logos (images/channels/) and an HLS stream
made of the shipped MPEG-TS segment (media/seg.ts): a live playlist and an archive playlist
whose URL carries wowzadvrplayliststart=yyyyMMddHHmmss.

    python3 stubs/middleware.py [--port 8080] [--data stubs/middleware.json]
"""
import argparse, json, os, re, threading, time, uuid
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))


def hhmm(ts):
    return time.strftime("%H:%M", time.localtime(ts))


def day_begin(ts):
    t = time.localtime(ts)
    return int(time.mktime((t.tm_year, t.tm_mon, t.tm_mday, 0, 0, 0, 0, 0, -1)))


def words(s):
    return " ".join(re.sub(r"[^\w]+", " ", s.lower()).split())


class Middleware:
    def __init__(self, data):
        self.d = data
        self.lock = threading.Lock()
        self.channels = {c["id"]: c for c in data["channels"]}
        self.devices = {dev["mw_device_id"]: dict(dev, registered=True) for dev in data["devices"]}
        self.msgs = [dict(m, time=int(time.time()) - m["age"]) for m in data["messages"]]
        self.announced = set()
        self.marks = []     # newest first, one per channel
        self.reminders = {}     # (channel id, start) -> programme
        self.order = {}         # category id -> channel ids
        self.stops = []
        self.anchor = day_begin(int(time.time()) - 10 * 86400)

    # --- data ---------------------------------------------------------------------------
    def category_channels(self, cat_id):
        chans = self.d["channels"]
        if cat_id == 0:
            chans = [c for c in chans if c["favorite"]]
        elif cat_id == 99:
            chans = [c for c in chans if c["passworded"]]
        elif cat_id != 1:
            chans = [c for c in chans if cat_id in c["cats"]]
        ids = self.order.get(cat_id, [])
        return sorted(chans, key=lambda c: ids.index(c["id"]) if c["id"] in ids else len(ids))

    def listpos(self, ch_id, cat_id=1):
        ids = [c["id"] for c in self.category_channels(cat_id)]
        return ids.index(ch_id) if ch_id in ids else 0

    def schedule(self, ch_id, frm, to):
        """Programmes of a channel overlapping frm..to: the data's list, in turn, from midnight
        ten days before the server started, each channel from its own place in the list."""
        progs = self.d["programmes"]
        k = list(self.channels).index(ch_id)
        start = self.anchor
        out = []
        while start < to:
            p = progs[k % len(progs)]
            end = start + p["duration"] * 60
            if end > frm:
                out.append(dict(p, start=start, end=end))
            start, k = end, k + 1
        return out

    def at(self, ch_id, ts):
        progs = self.schedule(ch_id, ts, ts + 86400)
        return progs[0], progs[1]

    def archived(self, ch, start, now):
        return ch["rtsp"] and now - self.d["timeshift"] < start < now

    def reminder_item(self, ch_id, p):
        ch = self.channels[ch_id]
        return {"channel_id": ch_id, "program_name": p["title"], "timestamp": p["start"],
                "timestamp_end": p["end"], "genre_id": 1, "logo": ch["logo"],
                "listpos": self.listpos(ch_id),
                "datestamp": time.strftime("%H:%M %d.%m.%y", time.localtime(p["start"]))}

    # --- calls --------------------------------------------------------------------------
    def auth(self, q, base):
        dev = self.devices.get(q.get("mw_device_id", ""))
        if dev and dev.get("blocked"):
            return {"success": False, "ErrorMsg": "Услуга для устройства <b>" + dev["name"] + "</b> отключена"}
        if dev and dev["registered"]:
            prof = next(p for p in self.d["profiles"] if p["id"] == dev["profile"])
            return {"success": True, "registered": True, "profile": prof, "mw_device_id": dev["mw_device_id"],
                    "reminder": [self.reminder_item(c, p) for (c, _), p in sorted(self.reminders.items())]}
        if not dev:
            dev = {"mw_device_id": uuid.uuid4().hex[:12], "registered": False}
            self.devices[dev["mw_device_id"]] = dev
        dev["hw_device_id"] = q.get("hw_device_id", "")
        return {"success": True, "registered": False, "mw_device_id": dev["mw_device_id"],
                "profile_list": {p["id"]: p["name"] for p in self.d["profiles"]}}

    def register(self, q, base):
        dev = self.devices.get(q.get("mw_device_id", ""))
        name = q.get("name", "")
        if not dev:
            return {"success": False, "ErrorMsg": "Неизвестное устройство"}
        if any(d is not dev and d["registered"] and d["name"] == name for d in self.devices.values()):
            return {"success": False, "ErrorMsg": "Имя <b>" + name + "</b> уже занято"}
        if not any(p["id"] == q.get("profile_id") for p in self.d["profiles"]):
            return {"success": False, "ErrorMsg": "Неизвестный профиль"}
        dev.update(name=name, profile=q["profile_id"], hw_device_id=q.get("hw_device_id", ""), registered=True)
        return {"success": True}

    def menu(self, q, base):
        cats = []
        for cat in self.d["categories"]:
            progs = [{"name": c["name"], "id": c["id"], "logo": c["logo"], "listpos": i,
                      "favorite": c["favorite"], "rtsp": c["rtsp"], "available": c["available"],
                      "passworded": c["passworded"], "nodvr": c["nodvr"]}
                     for i, c in enumerate(self.category_channels(cat["id"]))]
            cats.append({"id": cat["id"], "name": cat["name"], "progs": progs})
        return {"success": True, "cats": cats}

    def epg(self, q, base):
        ch = self.channel(q)
        now = int(time.time())
        items = [{"start": str(p["start"]), "end": str(p["end"]), "time": hhmm(p["start"]),
                  "title": p["title"], "reminder": (ch["id"], p["start"]) in self.reminders,
                  "rtsp": self.archived(ch, p["start"], now)}
                 for p in self.schedule(ch["id"], int(q["from"]), int(q["to"]))]
        return {"success": True, "channel_id": str(ch["id"]), "epg": items,
                "timeshift": self.d["timeshift"] if ch["rtsp"] else 0}

    def osd(self, q, base):
        ch = self.channel(q)
        ts = int(q.get("ts", 0))
        now = int(time.time())
        at = ts if ts > 0 else now
        progs = []
        for i, p in enumerate(self.at(ch["id"], at)):
            progs.append({"title": p["title"], "start": hhmm(p["start"]), "end": hhmm(p["end"]),
                          "ts_start": str(p["start"]), "ts_end": str(p["end"]),
                          "duration": str(100 * (at - p["start"]) // (p["end"] - p["start"]) if i == 0 else 0),
                          "realtime": hhmm(at), "totaltime": str((p["end"] - p["start"]) // 60)})
        reply = {"success": True, "programs": progs, "url": base + "hls/live/%d/playlist.m3u8" % ch["id"]}
        if ts > 0:
            if not self.archived(ch, ts, now + 1):
                return {"success": False, "ErrorMsg": "Нет записи"}
            first = ts - ts % 60
            reply.update(start_ts=str(first), delta_left=str(ts - first),
                         url=base + "hls/dvr/%d/playlist.m3u8?wowzadvrplayliststart=%s"
                         % (ch["id"], time.strftime("%Y%m%d%H%M%S", time.localtime(first))))
        return reply

    def description(self, q, base):
        ch = self.channel(q)
        p = self.at(ch["id"], int(q["ts"]))[0]
        return {"success": True, "title": p["title"], "descr": p["descr"]}

    def bookmark(self, q, base):
        ch = self.channel(q)
        ts = int(q["ts"])
        self.marks = [b for b in self.marks if b[0] != ch["id"]]
        self.marks.insert(0, (ch["id"], ts))
        return {"success": True}

    def bookmarks(self, q, base):
        items = [{"title": self.at(c, ts)[0]["title"], "ts": ts, "genre_id": 1, "channel_id": c,
                  "logo": self.channels[c]["logo"], "listpos": self.listpos(c)} for c, ts in self.marks]
        return {"success": True, "items": items or [{"channel_id": 0}]}

    def remind(self, q, base):
        ch = self.channel(q)
        key = (ch["id"], int(q["ts"]))
        if key in self.reminders:
            del self.reminders[key]
        else:
            p = self.at(ch["id"], key[1])[0]
            if p["start"] != key[1]:
                return {"success": False, "ErrorMsg": "Нет такой передачи"}
            self.reminders[key] = p
        return {"success": True}

    def top10(self, q, base):
        now = int(time.time())
        chans = sorted((c for c in self.d["channels"] if c["available"] == 1 and not c["passworded"]),
                       key=lambda c: -c["rating"])[:10]
        items = []
        for c in chans:
            p = self.at(c["id"], now)[0]
            items.append({"start_time": p["start"], "end_time": p["end"], "channel_id": c["id"],
                          "program_name": p["title"], "name": c["name"], "logo": c["logo"],
                          "listpos": self.listpos(c["id"]), "genre_id": 1})
        return {"success": True, "items": items}

    def search(self, q, base):
        want = words(q.get("title", ""))
        now = int(time.time())
        items = []
        for c in self.d["channels"]:
            if c["passworded"] or not want:
                continue
            for p in self.schedule(c["id"], now - self.d["timeshift"], now + 86400):
                if " " + want not in " " + words(p["title"]):  # from the start of a word
                    continue
                if p["start"] <= now < p["end"]:
                    action = "live"
                elif p["start"] > now:
                    action = "reminder"
                elif self.archived(c, p["start"], now):
                    action = "timeshift"
                else:
                    continue
                items.append(dict(self.reminder_item(c["id"], p), title=p["title"], ts=p["start"],
                                  available=c["available"] == 1, action=action,
                                  reminder=(c["id"], p["start"]) in self.reminders))
        return {"success": True, "items": items or [{"channel_id": 0}]}

    def messages(self, q, base):
        return {"success": True, "items": [{"subject": m["subject"], "time": m["time"], "id": m["id"],
                                            "viewed": m["viewed"]} for m in self.msgs]}

    def message(self, q, base):
        m = next((m for m in self.msgs if m["id"] == int(q["id"])), None)
        if not m:
            return {"success": False, "ErrorMsg": "Сообщение не найдено"}
        m["viewed"] = True
        return {"success": True, "items": [x["id"] for x in self.msgs],
                "current_message": {"subject": m["subject"], "message": m["message"], "time": m["time"]}}

    def keepalive(self, q, base):
        new = next((m["id"] for m in self.msgs if not m["viewed"] and m["id"] not in self.announced), 0)
        self.announced.add(new)
        return {"success": True, "new_message": new, "channels_update": False}

    def stop(self, q, base):
        self.stops.append(q.get("from", ""))
        return {"success": True}

    def sort(self, q, base):
        ids = [int(i) for i in q.get("ids", "").split(",") if i]
        cat_id = int(q["cat_id"])
        if sorted(ids) != sorted(c["id"] for c in self.category_channels(cat_id)):
            return {"success": False, "ErrorMsg": "Список каналов не совпадает"}
        self.order[cat_id] = ids
        return {"success": True}

    def channel(self, q):
        ch = self.channels.get(int(q.get("ch_id", 0)))
        if not ch:
            raise LookupError("Канал не найден")
        return ch

    # --- stream -------------------------------------------------------------------------
    def playlist(self, kind):
        seg = self.d["segment_seconds"]
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % seg]
        if kind == "dvr":
            lines += ["#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-MEDIA-SEQUENCE:0"]
            count, first = self.d["archive_segments"], 0
        else:
            first, count = int(time.time()) // seg, 3
            lines += ["#EXT-X-MEDIA-SEQUENCE:%d" % first, "#EXT-X-DISCONTINUITY-SEQUENCE:%d" % first]
        for n in range(first, first + count):
            if n > first or kind != "dvr":
                lines.append("#EXT-X-DISCONTINUITY")
            lines += ["#EXTINF:%.1f," % seg, "/hls/seg.ts?n=%d" % n]
        if kind == "dvr":
            lines.append("#EXT-X-ENDLIST")
        return "\n".join(lines) + "\n"


CALLS = {"auth", "register", "menu", "epg", "osd", "description", "bookmark", "bookmarks", "remind",
         "top10", "search", "messages", "message", "keepalive", "stop", "sort"}


def handler(mw):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, ctype):
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            url = urlparse(self.path)
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            parts = url.path.strip("/").split("/")
            base = "http://%s/" % self.headers.get("Host", "localhost")
            if parts[0] == "api" and len(parts) == 2 and parts[1] in CALLS:
                with mw.lock:
                    try:
                        reply = getattr(mw, parts[1])(q, base)
                    except (LookupError, KeyError, ValueError) as e:
                        reply = {"success": False, "ErrorMsg": str(e)}
                self.send(200, json.dumps(reply, ensure_ascii=False).encode(), "application/json; charset=utf-8")
            elif parts[:2] == ["images", "channels"] and len(parts) == 3:
                path = os.path.join(HERE, "images", "channels", os.path.basename(parts[2]))
                self.file(path if os.path.isfile(path) else os.path.join(HERE, "images/channels/default.png"), "image/png")
            elif parts[0] == "hls" and parts[-1] == "playlist.m3u8" and parts[1] in ("live", "dvr"):
                ch = mw.channels.get(int(parts[2]) if parts[2].isdigit() else 0)
                if ch and ch["available"] == 1:
                    self.send(200, mw.playlist(parts[1]).encode(), "application/vnd.apple.mpegurl")
                else:  # the stream of a channel that is not available is down
                    self.send(404, b"no stream", "text/plain")
            elif parts == ["hls", "seg.ts"]:
                self.file(os.path.join(HERE, "media", "seg.ts"), "video/mp2t")
            else:
                self.send(404, b"not found", "text/plain")

        def file(self, path, ctype):
            with open(path, "rb") as f:
                self.send(200, f.read(), ctype)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", default=os.path.join(HERE, "middleware.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        mw = Middleware(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(mw))
    print("middleware listening on port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
