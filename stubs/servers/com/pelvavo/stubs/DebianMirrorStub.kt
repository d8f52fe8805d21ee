// Stands in for the rootfs mirrors DebianRuntime reads (mirrors.tuna.tsinghua.edu.cn and mirrors.bfsu.edu.cn under
// /lxc-images/images/..., images.linuxcontainers.org under /images/...): the HTML directory listing of dated build
// folders at .../debian/bookworm/arm64/default/, as those mirrors serve it. Build folders themselves answer 404.
package com.pelvavo.stubs

import java.time.LocalDate

class DebianMirrorStub : StubServer() {
    /** The dated build folders listed, oldest first (the last three days, "YYYYMMDD_05:24/"). */
    val builds: List<String> = (2L downTo 0L).map { days ->
        "%s_05:24/".format(LocalDate.now().minusDays(days).toString().replace("-", ""))
    }

    override fun handle(call: StubCall) {
        val listing = call.path.removePrefix("/lxc-images") == "/images/debian/bookworm/arm64/default/"
        if (call.method != "GET" || !listing) return call.empty(404)
        val html = buildString {
            append("<html><head><title>Index of ${call.path}</title></head><body><h1>Index of ${call.path}</h1><pre>\n")
            append("<a href=\"../\">../</a>\n")
            builds.forEach { append("<a href=\"$it\">$it</a>  ${it.take(4)}-${it.substring(4, 6)}-${it.substring(6, 8)} 05:24  -\n") }
            append("</pre></body></html>\n")
        }
        call.bytes(200, html.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }
}
