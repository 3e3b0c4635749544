#!/usr/bin/env python3
"""Stand-in for the PBX provisioning backend (an outside HTTP server the app posts to).

The app (ProvisioningRepository.provisionFromApi) POSTs a ProvisionRequest JSON
{"identifier", "token", "platform", "device_name"} to the URL the user typed, with headers
"Authorization: Bearer <token>" and "X-Provisioning-Token: <token>", and expects a ProvisionResponse
JSON (display_name, sip_username, username, extension, auth_id, sip_password, password, sip_domain,
domain, pbx_host, outbound_proxy, port, transport, stun_server).

This stand-in answers a POST on any path from the accounts it is given: it finds the account whose
identifier (or sip_username / username / extension) equals the request's identifier, checks the bearer
token (and X-Provisioning-Token and the body's token, when present) against that account's token,
and answers 200 with the account's ProvisionResponse fields; 401 for a missing or wrong token, 404 for
an unknown identifier, 400 for a malformed body, 405 for other methods. It listens on 127.0.0.1 only.

    python3 stubs/provisioning_backend.py --port 0 --token secret \
        --account identifier=alice@example.test,sip_username=1001,sip_password=pw,sip_domain=127.0.0.1,port=5060,transport=UDP
    python3 stubs/provisioning_backend.py --port 8081 --accounts accounts.json

--account takes comma-separated key=value pairs using the ProvisionResponse names plus "identifier"
and "token" (per-account token; --token is the default). --accounts takes a JSON list of such objects.
Accounts without stun_server get --stun (default 127.0.0.1:3478), so nothing falls back to an
outside STUN server. The bound port is printed as the first stdout line.
"""
import argparse
import json

from stubcommon import JsonHandler, serve_http

RESPONSE_FIELDS = ("display_name", "sip_username", "username", "extension", "auth_id", "sip_password",
                   "password", "sip_domain", "domain", "pbx_host", "outbound_proxy", "port",
                   "transport", "stun_server")
ACCOUNTS = []


def parse_account(spec):
    account = {}
    for pair in spec.split(","):
        key, _, value = pair.partition("=")
        key = key.strip()
        if key not in RESPONSE_FIELDS + ("identifier", "token"):
            raise argparse.ArgumentTypeError("unknown account field: %s" % key)
        account[key] = int(value) if key == "port" else value.strip()
    return account


def find_account(identifier):
    wanted = identifier.strip().lower()
    for account in ACCOUNTS:
        names = (account.get(k) for k in ("identifier", "sip_username", "username", "extension"))
        if wanted in (str(n).strip().lower() for n in names if n):
            return account
    return None


def presented_token(handler, body):
    """The one token the request presents, or None when it presents none or two that differ."""
    tokens = set()
    auth = handler.headers.get("Authorization", "")
    if auth:
        scheme, _, value = auth.partition(" ")
        if scheme.lower() != "bearer":
            return None
        tokens.add(value.strip())
    if handler.headers.get("X-Provisioning-Token") is not None:
        tokens.add(handler.headers["X-Provisioning-Token"].strip())
    if body.get("token"):
        tokens.add(str(body["token"]).strip())
    return tokens.pop() if len(tokens) == 1 else None


class Handler(JsonHandler):
    def do_POST(self):
        body = self.read_json()
        if body is None or not isinstance(body.get("identifier"), str) or not isinstance(body.get("token"), str):
            self.send_json(400, {"error": "bad_request", "message": "ProvisionRequest JSON with identifier and token required"})
            return
        account = find_account(body["identifier"])
        if account is None:
            self.send_json(404, {"error": "unknown_account", "message": "No account for %s" % body["identifier"]})
            return
        token = presented_token(self, body)
        if not token or token != account["token"]:
            self.send_json(401, {"error": "invalid_token", "message": "Provisioning token refused"},
                           {"WWW-Authenticate": 'Bearer error="invalid_token"'})
            return
        self.send_json(200, {k: account[k] for k in RESPONSE_FIELDS if k in account})

    def do_GET(self):
        self.send_json(405, {"error": "method_not_allowed"}, {"Allow": "POST"})


def main():
    parser = argparse.ArgumentParser(description="Provisioning backend stand-in (loopback only)")
    parser.add_argument("--port", type=int, default=0, help="port to bind on 127.0.0.1 (0 = any free port)")
    parser.add_argument("--token", default="", help="bearer token for accounts that name none")
    parser.add_argument("--account", type=parse_account, action="append", default=[],
                        help="key=value,... with identifier, token and ProvisionResponse names")
    parser.add_argument("--accounts", help="JSON file: a list of account objects")
    parser.add_argument("--stun", default="127.0.0.1:3478", help="stun_server for accounts that name none")
    parser.add_argument("--die-with-stdin", action="store_true", help="exit when stdin closes")
    args = parser.parse_args()
    accounts = list(args.account)
    if args.accounts:
        with open(args.accounts, encoding="utf-8") as f:
            accounts += json.load(f)
    for account in accounts:
        account.setdefault("token", args.token)
        account.setdefault("stun_server", args.stun)
        if not account.get("identifier") and not any(account.get(k) for k in ("sip_username", "username", "extension")):
            parser.error("every account needs an identifier or a SIP user name")
        if not account["token"]:
            parser.error("every account needs a token (--token or token=)")
    ACCOUNTS.extend(accounts)
    serve_http(Handler, args.port, args.die_with_stdin)


if __name__ == "__main__":
    main()
