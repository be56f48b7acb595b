"""Stand-in for the positioning service that PositionClient posts to; not the real service.

Usage: python3 stubs/positioning_server.py [PORT]   (8080 by default, 0 for any free port)
Listens on 127.0.0.1, prints its endpoint URL once it listens, and serves POST /open/v2/position
with the form field "data" = {"apiKey": ..., "wifis": [{"bssid", "ssid", "rssi"}]}. It locates
from the known access points in access-points.csv beside this file.
"""
import csv
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PATH = '/open/v2/position'
EARTH_RADIUS = 6371000.0

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'access-points.csv')) as f:
    ACCESS_POINTS = {row['bssid'].lower(): (float(row['latitude']), float(row['longitude']),
                                            int(row['buildingID']), int(row['floorID']))
                     for row in csv.DictReader(f)}


def distance(lat1, lon1, lat2, lon2):
    """Metres between two nearby points (equirectangular approximation)."""
    x = math.radians(lon2 - lon1) * math.cos(math.radians((lat1 + lat2) / 2))
    y = math.radians(lat2 - lat1)
    return EARTH_RADIUS * math.hypot(x, y)


def locate(form):
    """Returns the reply for one request's form fields."""
    try:
        request = json.loads(form['data'][0])
        api_key = request.get('apiKey')
        wifis = request['wifis']
        signals = [(str(w['bssid']).lower(), float(w['rssi'])) for w in wifis]
    except (KeyError, IndexError, TypeError, ValueError, AttributeError):
        return {'code': 400, 'message': 'Malformed request'}
    if not api_key:
        return {'code': 400, 'message': 'Missing apiKey'}
    known = [(ACCESS_POINTS[b], rssi) for b, rssi in signals if b in ACCESS_POINTS]
    if not known:
        return {'code': 411, 'message': 'No known access point'}
    weights = [10 ** (rssi / 10) for _, rssi in known]
    lat = sum(w * ap[0] for (ap, _), w in zip(known, weights)) / sum(weights)
    lon = sum(w * ap[1] for (ap, _), w in zip(known, weights)) / sum(weights)
    strongest = max(known, key=lambda k: k[1])[0]
    accuracy = max(distance(lat, lon, ap[0], ap[1]) for ap, _ in known)
    return {'code': 200, 'message': 'OK', 'latitude': lat, 'longitude': lon,
            'buildingID': strongest[2], 'floorID': strongest[3],
            'horizontalAccuracy': math.ceil(accuracy)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != PATH:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        reply = json.dumps(locate(parse_qs(body.decode('iso-8859-1'), encoding='iso-8859-1'))).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print('http://127.0.0.1:%d%s' % (server.server_port, PATH), flush=True)
    server.serve_forever()
