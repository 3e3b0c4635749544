#!/usr/bin/env python3
"""Stand-in for the PBX (SIP registrar, calls, voicemail indicator, transfer) the app registers with.

It speaks SIP over UDP and TCP on 127.0.0.1 (one port for both) to the accounts it is given:
  REGISTER   MD5 digest (401 with realm/nonce/opaque, qop=auth; nc/cnonce replay check; stale nonce
             -> 401 stale=TRUE; wrong password or user -> 403), bindings with expiry (Contact
             ;expires= or Expires, capped by --max-expires; 0 removes; a closed TCP connection drops
             its bindings); 200 lists the bindings with their expiry.
  OPTIONS    200 with Allow/Accept.
  INVITE     digest-challenged like REGISTER, then 100, 180, and 200 with an SDP answer after
             --answer-after seconds (or on the "answer" command): the first codec of the offer it
             supports (PCMU/PCMA/G722/opus, --codecs) plus telephone-event; no supported codec -> 488.
             RTP is echoed back to its sender from the call's own RTP port. An RTP/SAVP offer is
             answered RTP/SAVP with the offer's a=crypto key (echoed packets then decrypt with the
             app's receive key); RTP/SAVP without a crypto line -> 488.
  re-INVITE  200 with the direction mirrored (sendonly->recvonly, recvonly->sendonly,
             inactive->inactive, sendrecv->sendrecv); no echo while the answer is recvonly/inactive.
  ACK/BYE/CANCEL  dialog confirmed / ended (200) / 200 then 487; unknown dialogs get 481.
  REFER      202, then NOTIFY Event: refer with message/sipfrag "SIP/2.0 100 Trying", then "200 OK".
  SUBSCRIBE  Event: message-summary, digest-challenged: 200 then NOTIFY (Messages-Waiting,
             Voice-Message new/old from the mailbox counts it is given); other events -> 489.
  INFO       200.
Control lines on stdin (results are reported on stdout, one line per event):
  call <user> [caller] [display name]   INVITE to the user's latest binding (incoming call / waiting);
                                        unanswered, it goes again to a binding that replaces that one
  cancel|bye <call-id|user>             CANCEL the ringing INVITE / BYE the call
  answer <call-id|user> | reject <call-id|user> [code]   the app's ringing outgoing call
  mwi <user> <new> [old]                set the mailbox and NOTIFY its subscribers
Stdout reports: registered/unregistered, invite, answer, ack, cancel, bye, hold, refer, info,
subscribe, forbidden, and for "call": calling, ringing, answered, declined <code>, cancelled,
ended, failed. The first stdout line is the bound port.

    python3 stubs/pbx.py --port 5060 --account 1001:secret --account 1002:pw2 --mailbox 1001=2/1
"""
import argparse
import hashlib
import re
import socket
import threading
import time
import uuid

from stubcommon import LOOPBACK, announce, log, read_stdin

STATIC_PT = {0: "PCMU", 8: "PCMA", 9: "G722"}
OFFER_PT = {"PCMU": 0, "PCMA": 8, "G722": 9, "opus": 111}
RATES = {"PCMU": "8000", "PCMA": "8000", "G722": "8000", "opus": "48000/2"}
COMPACT = {"v": "Via", "f": "From", "t": "To", "i": "Call-ID", "m": "Contact", "l": "Content-Length",
           "c": "Content-Type", "o": "Event", "r": "Refer-To", "k": "Supported"}
MIRROR = {"sendonly": "recvonly", "recvonly": "sendonly", "inactive": "inactive", "sendrecv": "sendrecv"}
ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, REGISTER, SUBSCRIBE, NOTIFY, REFER, INFO"
NONCE_TTL = 300


def report(*parts):
    print(" ".join(str(p) for p in parts), flush=True)


def new_id(n=12):
    return uuid.uuid4().hex[:n]


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def uri_of(header):
    m = re.search(r"<([^>]*)>", header)
    return (m.group(1) if m else header.split(";")[0]).strip()


def user_of(uri):
    rest = re.sub(r"^sips?:", "", uri_of(uri))
    return rest.split("@")[0].split(";")[0] if "@" in rest else ""


def tag_of(header):
    m = re.search(r";\s*tag=([^;\s>]+)", header)
    return m.group(1) if m else None


def param(header, name):
    m = re.search(r";\s*%s=([^;\s,>]+)" % name, header, re.I)
    return m.group(1) if m else None


class Msg:
    def __init__(self, first, headers, body):
        self.first, self.headers, self.body = first, headers, body
        parts = first.split(" ", 2)
        self.is_request = not first.upper().startswith("SIP/2.0")
        if self.is_request:
            self.method, self.uri = parts[0].upper(), parts[1]
        else:
            self.code = int(parts[1])
        cseq = self.get("CSeq").split()
        self.cseq_num, self.cseq_method = int(cseq[0]), cseq[1].upper()
        self.call_id = self.get("Call-ID")

    def all(self, name):
        return [v for n, v in self.headers if n.lower() == name.lower()]

    def get(self, name):
        values = self.all(name)
        return values[0] if values else ""

    def branch(self):
        return param(self.get("Via"), "branch")


def parse(data):
    text = data.decode("utf-8", "replace")
    head, _, body = text.partition("\r\n\r\n")
    lines = head.split("\r\n")
    headers = []
    for line in lines[1:]:
        name, sep, value = line.partition(":")
        if sep:
            name = name.strip()
            headers.append((COMPACT.get(name.lower(), name), value.strip()))
    try:
        return Msg(lines[0].strip(), headers, body)
    except (IndexError, ValueError):
        return None


def serialize(first, headers, body=""):
    lines = [first] + ["%s: %s" % h for h in headers] + ["Content-Length: %d" % len(body.encode()), "", ""]
    return "\r\n".join(lines).encode() + body.encode()


def parse_sdp(body):
    sdp = {"ip": None, "port": 0, "proto": "", "pts": [], "rtpmap": {}, "crypto": None, "dir": "sendrecv"}
    for line in body.replace("\r\n", "\n").split("\n"):
        line = line.strip()
        if line.startswith("c=IN IP4 "):
            sdp["ip"] = line[9:].split("/")[0]
        elif line.startswith("m=audio "):
            parts = line.split()
            sdp["port"], sdp["proto"] = int(parts[1]), parts[2]
            sdp["pts"] = [int(p) for p in parts[3:] if p.isdigit()]
        elif line.startswith("a=rtpmap:"):
            pt, _, enc = line[9:].partition(" ")
            name, _, rate = enc.partition("/")
            sdp["rtpmap"][int(pt)] = (name, rate)
        elif line.startswith("a=crypto:") and sdp["crypto"] is None:
            sdp["crypto"] = line[2:]
        elif line[2:] in MIRROR:
            sdp["dir"] = line[2:]
    if sdp["ip"] == "0.0.0.0":
        sdp["dir"] = "sendonly"
    return sdp


def codec_of(sdp, pt):
    """(encoding name, rate) of payload type pt: its a=rtpmap, else the static type's name."""
    return sdp["rtpmap"].get(pt, (STATIC_PT.get(pt, ""), ""))


class Peer:
    """Where a message came from, and so where answers and requests for that party go."""
    def __init__(self, transport, addr, conn=None, udp=None):
        self.transport, self.addr, self.conn, self.udp = transport, addr, conn, udp

    def send(self, data):
        try:
            self.conn.sendall(data) if self.conn else self.udp.sendto(data, self.addr)
        except OSError as e:
            log("send to %s failed: %s" % (self.addr, e))


class Rtp:
    """The call's RTP port: echoes every packet back to its sender while sending is allowed."""
    def __init__(self):
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((LOOPBACK, 0))
        self.port, self.sending, self.packets, self.closed = self.sock.getsockname()[1], True, 0, False
        threading.Thread(target=self.run, daemon=True).start()

    def run(self):
        while True:
            try:
                data, addr = self.sock.recvfrom(4096)
            except OSError:
                return
            if self.closed:
                return
            self.packets += 1
            if self.sending:
                self.sock.sendto(data, addr)

    def close(self):
        self.closed = True
        try:
            self.sock.shutdown(socket.SHUT_RDWR)  # wakes the blocked recvfrom
        except OSError:
            pass
        self.sock.close()


class Dialog:
    def __init__(self, call_id, local, remote, target, peer, user, kind):
        self.call_id, self.local, self.remote, self.target, self.peer = call_id, local, remote, target, peer
        self.user, self.kind, self.state, self.cseq, self.version = user, kind, "early", 0, 1
        self.rtp, self.invite, self.codec, self.expires_at = None, None, "", 0
        self.answer, self.branch, self.invite_to = None, None, None  # pending SDP answer; our INVITE
        self.responded = False  # any response to our INVITE

    def close(self, state="ended"):
        self.state = state
        if self.rtp:
            self.rtp.close()


class Pbx:
    def __init__(self, args):
        self.lock = threading.RLock()
        self.accounts = {}
        for spec in args.account:
            user, _, rest = spec.partition(":")
            password, _, auth_id = rest.partition(":")
            self.accounts[auth_id or user] = (user, password)
        self.mailboxes = {u: [int(n) for n in c.split("/")] + [0] for u, _, c in (m.partition("=") for m in args.mailbox)}
        self.realm, self.domain, self.max_expires = args.realm or args.domain, args.domain, args.max_expires
        self.answer_after, self.codecs = args.answer_after, [c.strip() for c in args.codecs.split(",")]
        self.opaque, self.nonces, self.nonce_counts = new_id(16), {}, {}
        self.bindings, self.dialogs, self.client_tx = {}, {}, {}
        self.udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.tcp = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        self.tcp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        for _ in range(50):
            self.udp.bind((LOOPBACK, args.port))
            try:
                self.tcp.bind((LOOPBACK, self.udp.getsockname()[1]))
                break
            except OSError:
                if args.port:
                    raise
                self.udp.close()
                self.udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.port = self.udp.getsockname()[1]
        self.tcp.listen(16)

    # ---- transport -------------------------------------------------------------------------
    def serve(self):
        threading.Thread(target=self.serve_tcp, daemon=True).start()
        while True:
            data, addr = self.udp.recvfrom(65535)
            if data.strip():
                self.dispatch(data, Peer("UDP", addr, udp=self.udp))

    def serve_tcp(self):
        while True:
            conn, addr = self.tcp.accept()
            threading.Thread(target=self.read_tcp, args=(conn, Peer("TCP", addr, conn)), daemon=True).start()

    def read_tcp(self, conn, peer):
        buf = b""
        while True:
            try:
                data = conn.recv(65535)
            except OSError:
                data = b""
            if not data:
                break
            buf += data
            while True:
                if buf.startswith(b"\r\n\r\n"):
                    peer.send(b"\r\n")  # RFC 5626 CRLF keep-alive pong
                buf = buf.lstrip(b"\r\n")
                end = buf.find(b"\r\n\r\n")
                if end < 0:
                    break
                m = re.search(rb"(?im)^(?:content-length|l)\s*:\s*(\d+)", buf[:end])
                size = end + 4 + (int(m.group(1)) if m else 0)
                if len(buf) < size:
                    break
                self.dispatch(buf[:size], peer)
                buf = buf[size:]
        conn.close()
        with self.lock:
            for user, binds in self.bindings.items():
                for uri in [u for u, b in binds.items() if b[1] is peer]:
                    del binds[uri]
                    report("unregistered", user, uri, "connection-closed")

    def dispatch(self, data, peer):
        msg = parse(data)
        if msg is None:
            log("unparsable message from %s" % (peer.addr,))
            return
        log("<- %s %s %s" % (peer.transport, peer.addr, msg.first))
        with self.lock:
            try:
                if msg.is_request:
                    handler = getattr(self, "on_" + msg.method.lower(), None)
                    if handler:
                        handler(msg, peer)
                    elif msg.method != "ACK":
                        self.respond(msg, peer, 405, "Method Not Allowed", [("Allow", ALLOW)])
                else:
                    handler = self.client_tx.get((msg.call_id, msg.cseq_num, msg.cseq_method))
                    if handler:
                        handler(msg)
            except Exception as e:  # a stand-in keeps serving; the log tells what failed
                import traceback
                log("error handling %s: %s\n%s" % (msg.first, e, traceback.format_exc()))

    def contact(self, user, peer):
        return "<sip:%s@%s:%d;transport=%s>" % (user, LOOPBACK, self.port, peer.transport.lower())

    def respond(self, req, peer, code, reason, headers=(), body="", to_tag=None):
        vias = req.all("Via")
        if vias:  # RFC 3581: tell the sender the address and port the request came from
            top = re.sub(r";rport(?=;|$)", ";rport=%d" % peer.addr[1], vias[0])
            vias[0] = top if "received=" in top else top + ";received=" + peer.addr[0]
        to = req.get("To")
        if to_tag and not tag_of(to):
            to += ";tag=" + to_tag
        hs = [("Via", v) for v in vias] + [("From", req.get("From")), ("To", to), ("Call-ID", req.call_id),
                                           ("CSeq", req.get("CSeq")), ("Server", "PBX stand-in")]
        peer.send(serialize("SIP/2.0 %d %s" % (code, reason), hs + list(headers), body))
        log("-> %s %s %d %s (%s)" % (peer.transport, peer.addr, code, reason, req.cseq_method))

    def request(self, d, method, headers=(), body="", on_response=None, branch=None, cseq=None):
        if cseq is None:
            d.cseq += 1
        branch = branch or "z9hG4bK" + new_id()
        hs = [("Via", "SIP/2.0/%s %s:%d;branch=%s;rport" % (d.peer.transport, LOOPBACK, self.port, branch)),
              ("Max-Forwards", "70"), ("From", d.local), ("To", d.remote), ("Call-ID", d.call_id),
              ("CSeq", "%d %s" % (cseq or d.cseq, method)), ("Contact", self.contact(user_of(d.local), d.peer))]
        if on_response:
            self.client_tx[(d.call_id, cseq or d.cseq, method)] = on_response
        d.peer.send(serialize("%s %s SIP/2.0" % (method, d.target), hs + list(headers), body))
        log("-> %s %s %s %s" % (d.peer.transport, d.peer.addr, method, d.target))
        return branch

    # ---- authentication --------------------------------------------------------------------
    def challenge(self, req, peer, stale=False):
        nonce = new_id(24)
        self.nonces[nonce] = time.time()
        value = 'Digest realm="%s", nonce="%s", opaque="%s", qop="auth", algorithm=MD5%s' % (
            self.realm, nonce, self.opaque, ", stale=TRUE" if stale else "")
        self.respond(req, peer, 401, "Unauthorized", [("WWW-Authenticate", value)], to_tag=new_id(8))

    def authenticate(self, req, peer):
        """The account (user, password) whose digest credentials req carries; otherwise answers."""
        auth = req.get("Authorization") or req.get("Proxy-Authorization")
        if not auth.lower().startswith("digest"):
            self.challenge(req, peer)
            return None
        p = {k.lower(): a or b for k, a, b in re.findall(r'(\w+)\s*=\s*(?:"([^"]*)"|([^\s,]+))', auth)}
        account = self.accounts.get(p.get("username"))
        issued = self.nonces.get(p.get("nonce"))
        if issued is None or time.time() - issued > NONCE_TTL:
            self.challenge(req, peer, stale=issued is not None)
            return None
        ha1 = md5("%s:%s:%s" % (p.get("username"), self.realm, account[1] if account else ""))
        ha2 = md5("%s:%s" % (req.method, p.get("uri")))
        if p.get("qop"):
            key, nc = (p["nonce"], p.get("cnonce")), int(p.get("nc", "0"), 16)
            fresh = p["qop"] == "auth" and p.get("cnonce") and nc > self.nonce_counts.get(key, 0)
            expected = md5("%s:%s:%s:%s:auth:%s" % (ha1, p["nonce"], p.get("nc"), p.get("cnonce"), ha2)) if fresh else None
        else:
            key, nc, expected = None, 0, md5("%s:%s:%s" % (ha1, p["nonce"], ha2))
        why = ("unknown user" if account is None else "wrong realm" if p.get("realm") != self.realm
               else "digest uri differs from request uri" if p.get("uri") != req.uri
               else "wrong opaque" if p.get("opaque", self.opaque) != self.opaque
               else "replayed or bad nc/cnonce" if expected is None
               else "wrong password" if p.get("response") != expected else None)
        if why:
            report("forbidden", req.method, p.get("username"), why.replace(" ", "-"))
            self.respond(req, peer, 403, "Forbidden", to_tag=new_id(8))
            return None
        if key:
            self.nonce_counts[key] = nc
        return account

    # ---- requests from the app -------------------------------------------------------------
    def on_register(self, req, peer):
        account = self.authenticate(req, peer)
        if not account:
            return
        user = account[0]
        if user_of(req.get("To")) != user:
            self.respond(req, peer, 403, "Forbidden", to_tag=new_id(8))
            return
        binds, now = self.live_bindings(user), time.time()
        default = int(req.get("Expires") or 3600)
        for contact in re.split(r",(?![^<]*>)", ",".join(req.all("Contact"))):
            if not contact.strip():
                continue
            expires = min(int(param(contact, "expires") or default), self.max_expires)
            uri = uri_of(contact)
            if contact.strip() == "*" or expires <= 0:
                for gone in list(binds) if contact.strip() == "*" else [uri]:
                    if binds.pop(gone, None):
                        report("unregistered", user, gone)
            else:
                binds[uri] = (now + expires, peer)
                report("registered", user, uri, peer.transport, "expires=%d" % expires)
        listed = ", ".join("<%s>;expires=%d" % (u, b[0] - now) for u, b in binds.items())
        self.respond(req, peer, 200, "OK", ([("Contact", listed)] if listed else []) + [("Date", time.strftime(
            "%a, %d %b %Y %H:%M:%S GMT", time.gmtime()))], to_tag=new_id(8))

    def live_bindings(self, user):
        binds = self.bindings.setdefault(user, {})
        for uri in [u for u, b in binds.items() if b[0] <= time.time()]:
            del binds[uri]
            report("unregistered", user, uri, "expired")
        return binds

    def on_options(self, req, peer):
        self.respond(req, peer, 200, "OK", [("Allow", ALLOW), ("Accept", "application/sdp"),
                                            ("Contact", self.contact(user_of(req.uri) or "pbx", peer))],
                     to_tag=new_id(8))

    def on_invite(self, req, peer):
        d = self.dialogs.get(req.call_id)
        if tag_of(req.get("To")):
            return self.on_reinvite(req, peer, d)
        account = self.authenticate(req, peer)
        if not account:
            return
        self.respond(req, peer, 100, "Trying")
        to = req.get("To") + ";tag=" + new_id(8)
        d = Dialog(req.call_id, to, req.get("From"), uri_of(req.get("Contact") or req.get("From")), peer,
                   account[0], "from-app")
        d.invite, d.rtp = req, Rtp()
        answer = self.answer_sdp(d, req.body)
        if answer is None:
            d.close()
            self.respond(req, peer, 488, "Not Acceptable Here", to_tag=tag_of(to))
            return
        self.dialogs[req.call_id] = d
        self.respond(req, peer, 180, "Ringing", to_tag=tag_of(to))
        report("invite", d.call_id, "from=%s" % account[0], "to=%s" % user_of(req.uri), "codec=%s" % d.codec)
        d.answer = answer
        if self.answer_after >= 0:
            threading.Timer(self.answer_after, self.answer, (d,)).start()

    def answer(self, d, code=200):
        with self.lock:
            if d.state != "early" or d.kind != "from-app":
                return
            if code != 200:
                d.close()
                reason = {486: "Busy Here", 603: "Decline", 480: "Temporarily Unavailable"}.get(code, "Rejected")
                self.respond(d.invite, d.peer, code, reason, to_tag=tag_of(d.local))
                report("reject", d.call_id, code)
                return
            d.state = "answered"
            self.respond(d.invite, d.peer, 200, "OK", [("Contact", self.contact(user_of(d.invite.uri), d.peer)),
                                                       ("Allow", ALLOW), ("Content-Type", "application/sdp")],
                         d.answer, to_tag=tag_of(d.local))
            report("answer", d.call_id)

    def on_reinvite(self, req, peer, d):
        if d is None or d.state == "ended":
            return self.respond(req, peer, 481, "Call/Transaction Does Not Exist")
        answer = self.answer_sdp(d, req.body)
        if answer is None:
            return self.respond(req, peer, 488, "Not Acceptable Here")
        self.respond(req, peer, 200, "OK", [("Contact", self.contact(user_of(d.local), peer)),
                                            ("Content-Type", "application/sdp")], answer)
        report("hold" if parse_sdp(req.body)["dir"] != "sendrecv" else "resume", d.call_id,
               parse_sdp(req.body)["dir"])

    def answer_sdp(self, d, body):
        """SDP answer to the offer in body on d's RTP port, or None when nothing in it is acceptable."""
        offer = parse_sdp(body)
        names = {c.lower(): c for c in self.codecs}
        chosen, te = None, None
        for pt in offer["pts"]:
            name, rate = codec_of(offer, pt)
            if name.lower() == "telephone-event" and te is None:
                te = pt
            elif name.lower() in names and chosen is None:
                chosen = (pt, names[name.lower()], rate or RATES[names[name.lower()]])
        secure = "SAVP" in offer["proto"]
        if chosen is None or not offer["port"] or (secure and not offer["crypto"]):
            return None
        direction = MIRROR[offer["dir"]]
        d.rtp.sending, d.codec, d.version = direction in ("sendrecv", "sendonly"), chosen[1], d.version + 1
        return self.sdp(d, [chosen], te, direction, offer["proto"], offer["crypto"])

    def sdp(self, d, codecs, te, direction, proto="RTP/AVP", crypto=None):
        pts = [str(c[0]) for c in codecs] + ([str(te)] if te is not None else [])
        lines = ["v=0", "o=pbx %d %d IN IP4 %s" % (id(d) % 10 ** 8, d.version, LOOPBACK), "s=PBX stand-in",
                 "c=IN IP4 " + LOOPBACK, "t=0 0", "m=audio %d %s %s" % (d.rtp.port, proto, " ".join(pts))]
        if crypto:
            lines.append("a=" + crypto)  # the offer's own key: see the header of this file
        for pt, name, rate in codecs:
            lines.append("a=rtpmap:%d %s/%s" % (pt, name, rate))
            if name == "opus":
                lines.append("a=fmtp:%d useinbandfec=1" % pt)
        if te is not None:
            lines += ["a=rtpmap:%d telephone-event/8000" % te, "a=fmtp:%d 0-16" % te]
        return "\r\n".join(lines + ["a=ptime:20", "a=" + direction, ""])

    def on_ack(self, req, peer):
        d = self.dialogs.get(req.call_id)
        if d and d.state == "answered":
            d.state = "confirmed"
            report("ack", d.call_id)

    def on_cancel(self, req, peer):
        d = self.dialogs.get(req.call_id)
        if d is None or d.state != "early" or d.kind != "from-app" or d.invite.branch() != req.branch():
            return self.respond(req, peer, 481, "Call/Transaction Does Not Exist")
        self.respond(req, peer, 200, "OK")
        self.respond(d.invite, peer, 487, "Request Terminated", to_tag=tag_of(d.local))
        d.close("cancelled")
        report("cancel", d.call_id)

    def on_bye(self, req, peer):
        d = self.dialogs.get(req.call_id)
        if d is None or d.state in ("ended", "cancelled", "early"):
            return self.respond(req, peer, 481, "Call/Transaction Does Not Exist")
        self.respond(req, peer, 200, "OK")
        d.close()
        report("bye", d.call_id, "rtp=%d" % d.rtp.packets)

    def on_refer(self, req, peer):
        d = self.dialogs.get(req.call_id)
        if d is None or d.state == "ended":
            return self.respond(req, peer, 481, "Call/Transaction Does Not Exist")
        target = uri_of(req.get("Refer-To"))
        if not target:
            return self.respond(req, peer, 400, "Bad Request (Refer-To)")
        self.respond(req, peer, 202, "Accepted")
        report("refer", d.call_id, target)
        for delay, frag, state in ((0.05, "100 Trying", "active;expires=60"),
                                   (0.3, "200 OK", "terminated;reason=noresource")):
            threading.Timer(delay, self.notify_refer, (d, frag, state)).start()

    def notify_refer(self, d, frag, state):
        with self.lock:
            self.request(d, "NOTIFY", [("Event", "refer"), ("Subscription-State", state),
                                       ("Content-Type", "message/sipfrag;version=2.0")], "SIP/2.0 %s\r\n" % frag)

    def on_subscribe(self, req, peer):
        if req.get("Event").split(";")[0].strip().lower() != "message-summary":
            return self.respond(req, peer, 489, "Bad Event", [("Allow-Events", "message-summary")])
        account = self.authenticate(req, peer)
        if not account:
            return
        if user_of(req.uri) != account[0]:
            return self.respond(req, peer, 403, "Forbidden", to_tag=new_id(8))
        sub = self.dialogs.get(req.call_id)
        if sub is None or sub.kind != "mwi":
            sub = Dialog(req.call_id, req.get("To") + ";tag=" + new_id(8), req.get("From"), "", peer, account[0], "mwi")
            self.dialogs[req.call_id] = sub
        sub.target, sub.peer = uri_of(req.get("Contact") or req.get("From")), peer
        expires = min(int(req.get("Expires") or 3600), self.max_expires)
        sub.expires_at, sub.state = time.time() + expires, "confirmed" if expires > 0 else "ended"
        self.respond(req, peer, 200, "OK", [("Expires", str(expires)), ("Contact", self.contact(account[0], peer))],
                     to_tag=tag_of(sub.local))
        report("subscribe", account[0], "message-summary", "expires=%d" % expires)
        self.notify_mwi(sub)

    def notify_mwi(self, sub):
        new, old = self.mailboxes.get(sub.user, [0, 0])[:2]
        left = int(sub.expires_at - time.time())
        state = "active;expires=%d" % left if left > 0 else "terminated;reason=timeout"
        body = "Messages-Waiting: %s\r\nMessage-Account: sip:%s@%s\r\nVoice-Message: %d/%d\r\n" % (
            "yes" if new else "no", sub.user, self.domain, new, old)
        self.request(sub, "NOTIFY", [("Event", "message-summary"), ("Subscription-State", state),
                                     ("Content-Type", "application/simple-message-summary")], body)

    def on_info(self, req, peer):
        self.respond(req, peer, 200, "OK")
        report("info", req.call_id, " ".join(req.body.split()))

    def on_notify(self, req, peer):
        self.respond(req, peer, 200, "OK")

    # ---- control commands ------------------------------------------------------------------
    def command(self, line):
        words = line.split()
        with self.lock:
            handler = getattr(self, "cmd_" + words[0].lower(), None)
            if handler is None or len(words) < 2:
                report("failed", line.replace(" ", "_"), "unknown-command")
                return
            try:
                handler(*words[1:])
            except (TypeError, ValueError) as e:
                report("failed", words[0], str(e).replace(" ", "-"))

    def find(self, key, kind, state):
        matches = [x for x in self.dialogs.values() if key in (x.call_id, x.user) and x.kind in kind and x.state in state]
        d = matches[-1] if matches else None
        if d is None:
            report("failed", key, "no-such-call")
            return None
        return d

    def cmd_call(self, user, caller="9000", *display):
        binds = self.live_bindings(user)
        if not binds:
            report("failed", "call", user, "not-registered")
            return
        target, (_, peer) = list(binds.items())[-1]
        name = " ".join(display) or caller
        d = Dialog(new_id(16) + "@pbx", '"%s" <sip:%s@%s>;tag=%s' % (name, caller, self.domain, new_id(8)),
                   "<sip:%s@%s>" % (user, self.domain), target, peer, user, "to-app")
        d.rtp, d.cseq = Rtp(), 1
        self.dialogs[d.call_id] = d
        offer = [(OFFER_PT[c], c, RATES[c]) for c in self.codecs]
        body = self.sdp(d, offer, 101, "sendrecv")

        def send_invite():
            d.branch = self.request(d, "INVITE", [("Allow", ALLOW), ("Content-Type", "application/sdp")], body,
                                    lambda m: self.on_call_response(d, m), branch=d.branch, cseq=1)
        send_invite()
        d.invite_to = d.remote
        report("calling", d.call_id, user)
        threading.Thread(target=self.retarget, args=(d, send_invite), daemon=True).start()

    def retarget(self, d, send_invite):
        """While the INVITE has no response, sends it again when the user's latest binding changes:
        the app re-registered from a new socket, and the old one never got it."""
        for _ in range(20):
            time.sleep(0.5)
            with self.lock:
                if d.responded or d.state != "early":
                    return
                binds = self.live_bindings(d.user)
                if binds and list(binds)[-1] != d.target:
                    d.target, (_, d.peer) = list(binds.items())[-1]
                    log("INVITE %s unanswered: again to the new binding %s" % (d.call_id, d.target))
                    send_invite()

    def on_call_response(self, d, m):
        d.responded = True
        if m.code < 200:
            if m.code in (180, 183) and d.state == "early":
                d.state = "ringing"
                report("ringing", d.call_id)
            return
        if m.code < 300:
            d.remote, d.target = m.get("To"), uri_of(m.get("Contact")) or d.target
            self.request(d, "ACK", cseq=1)
            if d.state in ("early", "ringing"):
                answer = parse_sdp(m.body)
                d.state, d.rtp.sending = "confirmed", answer["dir"] in ("sendrecv", "recvonly")
                d.codec = next((codec_of(answer, pt)[0] for pt in answer["pts"]
                                if codec_of(answer, pt)[0] not in ("", "telephone-event")), "")
                report("answered", d.call_id, "codec=%s" % d.codec)
            return
        saved_remote, d.remote = d.remote, m.get("To") or d.remote
        self.request(d, "ACK", branch=d.branch, cseq=1)
        d.remote = saved_remote
        if d.state in ("early", "ringing"):
            d.close("cancelled" if m.code == 487 else "ended")
            report("cancelled" if m.code == 487 else "declined", d.call_id, *([] if m.code == 487 else [m.code]))

    def cmd_cancel(self, key):
        d = self.find(key, ("to-app",), ("early", "ringing"))
        if d:
            d.remote = d.invite_to
            self.request(d, "CANCEL", branch=d.branch, cseq=1, on_response=lambda m: self.on_cancelled(d, m))

    def on_cancelled(self, d, m):
        if m.code == 200 and d.state in ("early", "ringing"):
            d.close("cancelled")
            report("cancelled", d.call_id)

    def cmd_bye(self, key):
        d = self.find(key, ("to-app", "from-app"), ("answered", "confirmed"))
        if d:
            d.close()
            self.request(d, "BYE", on_response=lambda m: report("ended", d.call_id, m.code, "rtp=%d" % d.rtp.packets))

    def cmd_answer(self, key):
        d = self.find(key, ("from-app",), ("early",))
        if d:
            self.answer(d)

    def cmd_reject(self, key, code="486"):
        d = self.find(key, ("from-app",), ("early",))
        if d:
            self.answer(d, code=int(code))

    def cmd_mwi(self, user, new, old="0"):
        self.mailboxes[user] = [int(new), int(old)]
        subs = [s for s in self.dialogs.values() if s.kind == "mwi" and s.user == user and s.expires_at > time.time()]
        for sub in subs:
            self.notify_mwi(sub)
        report("mwi", user, "%s/%s" % (new, old), "notified=%d" % len(subs))


def main():
    parser = argparse.ArgumentParser(description="PBX stand-in: SIP over UDP and TCP on 127.0.0.1")
    parser.add_argument("--port", type=int, default=5060, help="UDP and TCP port on 127.0.0.1 (0 = any free)")
    parser.add_argument("--account", action="append", default=[], metavar="USER:PASSWORD[:AUTH_ID]")
    parser.add_argument("--mailbox", action="append", default=[], metavar="USER=NEW/OLD")
    parser.add_argument("--domain", default=LOOPBACK, help="domain of the From/To URIs it writes")
    parser.add_argument("--realm", help="digest realm (default: --domain)")
    parser.add_argument("--max-expires", type=int, default=3600, help="longest registration/subscription granted")
    parser.add_argument("--answer-after", type=float, default=1.0,
                        help="seconds from 180 to 200 for the app's calls; negative waits for answer/reject")
    parser.add_argument("--codecs", default="PCMU,PCMA,G722,opus", help="codecs it accepts, in offer order")
    parser.add_argument("--die-with-stdin", action="store_true", help="exit when stdin closes")
    args = parser.parse_args()
    if not args.account:
        parser.error("give at least one --account USER:PASSWORD")
    pbx = Pbx(args)
    announce(pbx.port)
    read_stdin(pbx.command, args.die_with_stdin)
    try:
        pbx.serve()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
