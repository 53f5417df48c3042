package br.com.belvivio.player.api

import java.io.IOException

/** Erro de API/rede com status HTTP (0 = sem status HTTP). */
class ApiException(val status: Int, message: String) : IOException(message)
