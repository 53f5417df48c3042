#!/usr/bin/env python3
"""Substituto (stand-in) do servidor do BelviVio Player, para rodar o app aqui.

Serve o que o ApiClient chama: marca, versão do APK, pareamento por código, manifesto
montado a partir da pasta de mídia (com download retomável por Range), heartbeat e log
de exibição. /admin/pair e /admin/unpair fazem o papel do painel do servidor.
Só a biblioteca padrão do Python 3. Uso: servidor.py PORTA [--midia DIR] [--nome N]
[--logo PNG] [--apk ARQ --versao N]
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import shutil
import string
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, urlparse

ap = argparse.ArgumentParser(description="Substituto do servidor do BelviVio Player")
ap.add_argument("porta", type=int)
ap.add_argument("--midia", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "midia"))
ap.add_argument("--nome", default="BelviVio Demo")
ap.add_argument("--logo")
ap.add_argument("--apk")
ap.add_argument("--versao", type=int, default=0)
args = ap.parse_args()

codigos = {}  # código -> {"expira", "token", "nome"}
aparelhos = {}  # token -> nome


def sha256(caminho):
    h = hashlib.sha256()
    with open(caminho, "rb") as f:
        for bloco in iter(lambda: f.read(65536), b""):
            h.update(bloco)
    return h.hexdigest()


def midias():
    return sorted(n for n in os.listdir(args.midia)
                  if not n.startswith(".") and os.path.isfile(os.path.join(args.midia, n)))


def manifesto():
    itens = []
    for i, nome in enumerate(midias(), 1):
        caminho = os.path.join(args.midia, nome)
        itens.append({"media_id": i, "name": nome,
                      "type": "video" if nome.lower().endswith(".mp4") else "image",
                      "url": "/midia/" + quote(nome), "sha256": sha256(caminho),
                      "size_bytes": os.path.getsize(caminho)})
    # A versão muda quando muda qualquer arquivo (nome, conteúdo ou ordem).
    versao = hashlib.sha256(json.dumps(itens).encode()).hexdigest()[:12]
    return {"version": versao, "playlist": {"name": "Playlist " + args.nome}, "items": itens}


class Handler(BaseHTTPRequestHandler):
    def responder(self, status, corpo):
        dados = json.dumps(corpo).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def erro(self, status, msg):
        self.responder(status, {"erro": msg})

    def corpo(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def aparelho(self):
        """Nome do aparelho dono do X-Device-Token; responde 401 e devolve None se não houver."""
        nome = aparelhos.get(self.headers.get("X-Device-Token", ""))
        if nome is None:
            self.erro(401, "Token inválido")
        return nome

    def arquivo(self, caminho):
        tamanho = os.path.getsize(caminho)
        faixa = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        inicio = int(faixa.group(1)) if faixa else 0
        if inicio >= tamanho and faixa:
            return self.erro(416, "Faixa além do fim do arquivo")
        self.send_response(206 if faixa else 200)
        if faixa:
            self.send_header("Content-Range", f"bytes {inicio}-{tamanho - 1}/{tamanho}")
        self.send_header("Content-Length", str(tamanho - inicio))
        self.end_headers()
        with open(caminho, "rb") as f:
            f.seek(inicio)
            shutil.copyfileobj(f, self.wfile)

    def do_GET(self):
        p = urlparse(self.path).path
        if p == "/api/branding":
            self.responder(200, {"product_name": args.nome,
                                 "logos": {"branca": "/branding/logo.png" if args.logo else None}})
        elif p == "/branding/logo.png" and args.logo:
            self.arquivo(args.logo)
        elif p == "/api/app/latest":
            self.responder(200, {"version_code": args.versao if args.apk else 0,
                                 "version_name": str(args.versao), "url": "/app/download",
                                 "sha256": sha256(args.apk) if args.apk else ""})
        elif p == "/app/download" and args.apk:
            self.arquivo(args.apk)
        elif p == "/api/device/manifest":
            if self.aparelho() is not None:
                self.responder(200, manifesto())
        elif p.startswith("/midia/"):
            nome = unquote(p[len("/midia/"):])
            if self.aparelho() is None:
                return
            if nome in midias():
                self.arquivo(os.path.join(args.midia, nome))
            else:
                self.erro(404, "Mídia não encontrada")
        else:
            self.erro(404, "Não encontrado")

    def do_POST(self):
        p = urlparse(self.path).path
        corpo = self.corpo()
        agora = time.time()
        if p == "/api/pair/request":
            codigo = "".join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(6))
            codigos[codigo] = {"expira": agora + 600, "token": None, "nome": None}
            print(f"Código de pareamento: {codigo} (vale 10 minutos)", flush=True)
            self.responder(200, {"pairing_code": codigo})
        elif p in ("/api/pair/poll", "/admin/pair"):
            c = codigos.get(corpo.get("pairing_code"))
            if c is None or c["expira"] < agora:
                return self.erro(404, "Código desconhecido ou expirado")
            if p == "/admin/pair":
                c["token"], c["nome"] = secrets.token_hex(16), corpo.get("name") or "Tela"
                aparelhos[c["token"]] = c["nome"]
                print(f"Tela '{c['nome']}' pareada, token {c['token']}", flush=True)
                self.responder(200, {"ok": True})
            elif c["token"]:
                self.responder(200, {"paired": True, "token": c["token"], "device": {"name": c["nome"]}})
            else:
                self.responder(200, {"paired": False})
        elif p == "/admin/unpair":
            if aparelhos.pop(corpo.get("token"), None) is None:
                return self.erro(404, "Token desconhecido")
            print("Tela despareada", flush=True)
            self.responder(200, {"ok": True})
        elif p == "/api/device/heartbeat":
            nome = self.aparelho()
            if nome is None:
                return
            if "app_version" not in corpo or "playlist_version" not in corpo:
                return self.erro(400, "Heartbeat sem app_version ou playlist_version")
            print(f"Heartbeat de '{nome}': app {corpo['app_version']}, playlist {corpo['playlist_version']}, "
                  f"log com {len(corpo.get('logs') or '')} caracteres", flush=True)
            self.responder(200, {"ok": True})
        elif p == "/api/device/playback-log":
            nome = self.aparelho()
            if nome is None:
                return
            if not isinstance(corpo.get("registros"), list):
                return self.erro(400, "Log sem registros")
            for r in corpo["registros"]:
                print(f"Exibição em '{nome}': mídia {r.get('media_id')} às {r.get('started_at')} "
                      f"por {r.get('seconds')} s", flush=True)
            self.responder(200, {"ok": True})
        else:
            self.erro(404, "Não encontrado")

    def log_message(self, fmt, *a):
        pass  # só os eventos acima vão para o console


if __name__ == "__main__":
    print(f"Servidor substituto em http://127.0.0.1:{args.porta} (mídia em {args.midia})", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.porta), Handler).serve_forever()
