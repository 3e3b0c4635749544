#!/usr/bin/env python3
"""Stand-in for the entitlement (licence) server: it always refuses, so the user stays on Free.

The app (EntitlementManager through EntitlementApiClient, base URL BuildConfig.ENTITLEMENT_BASE_URL)
posts a VerifyDeviceRequest JSON {"sip_domain", "sip_username", "device_uuid", "device_model"} and
reads a VerifyDeviceResponse JSON (tier, jwt, reason, error, message, seats_used, seats_limit,
expires_at, renewal_date, plan). It also fetches the server's public key (PEM) to check a Pro JWT.

This stand-in:
  POST <any prefix>/verify-device  -> 200 {"tier": "free", "reason": ..., "plan": "free", ...};
                                      never "pro", never a jwt. A domain given with --seats
                                      DOMAIN=USED/LIMIT where USED >= LIMIT answers reason
                                      "seat_limit_reached" with seats_used/seats_limit; other domains
                                      answer the reason "No Pro licence for <user>@<domain>".
                                      A body without the four string fields answers 400.
  GET  <any prefix>/public-key     -> 404 {"error": "no_public_key"}: it has no key and makes none.
  anything else                    -> 404.
It listens on 127.0.0.1 only and prints the bound port as the first stdout line.

    python3 stubs/entitlement_server.py --port 0 [--seats example.test=5/5] [--die-with-stdin]
"""
import argparse

from stubcommon import JsonHandler, serve_http

REQUEST_FIELDS = ("sip_domain", "sip_username", "device_uuid", "device_model")
SEATS = {}


def parse_seats(spec):
    domain, _, counts = spec.partition("=")
    used, _, limit = counts.partition("/")
    try:
        return domain.strip().lower(), int(used), int(limit)
    except ValueError:
        raise argparse.ArgumentTypeError("expected DOMAIN=USED/LIMIT, got %s" % spec)


def refusal(body):
    domain = body["sip_domain"].strip().lower()
    answer = {"tier": "free", "plan": "free"}
    if domain in SEATS:
        used, limit = SEATS[domain]
        answer.update(seats_used=used, seats_limit=limit)
        if used >= limit:
            answer["reason"] = "seat_limit_reached"
            return answer
    answer["reason"] = "No Pro licence for %s@%s" % (body["sip_username"].strip(), domain)
    return answer


class Handler(JsonHandler):
    def do_POST(self):
        if not self.path.split("?")[0].rstrip("/").endswith("/verify-device"):
            self.send_json(404, {"error": "not_found"})
            return
        body = self.read_json()
        if body is None or not all(isinstance(body.get(k), str) for k in REQUEST_FIELDS):
            self.send_json(400, {"tier": "free", "error": "bad_request",
                                 "message": "VerifyDeviceRequest JSON with %s required" % ", ".join(REQUEST_FIELDS)})
            return
        self.send_json(200, refusal(body))

    def do_GET(self):
        if self.path.split("?")[0].rstrip("/").endswith("/public-key"):
            self.send_json(404, {"error": "no_public_key", "message": "This server issues no Pro tokens"})
        else:
            self.send_json(404, {"error": "not_found"})


def main():
    parser = argparse.ArgumentParser(description="Entitlement server stand-in: always Free (loopback only)")
    parser.add_argument("--port", type=int, default=0, help="port to bind on 127.0.0.1 (0 = any free port)")
    parser.add_argument("--seats", type=parse_seats, action="append", default=[],
                        help="DOMAIN=USED/LIMIT seat counts; USED >= LIMIT answers seat_limit_reached")
    parser.add_argument("--die-with-stdin", action="store_true", help="exit when stdin closes")
    args = parser.parse_args()
    for domain, used, limit in args.seats:
        SEATS[domain] = (used, limit)
    serve_http(Handler, args.port, args.die_with_stdin)


if __name__ == "__main__":
    main()
