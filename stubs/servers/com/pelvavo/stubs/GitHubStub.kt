// Stands in for GitHub as the skill-book installer uses it (AiSkillBookRepository):
// https://api.github.com/repos/{o}/{r} → {default_branch}, https://codeload.github.com/{o}/{r}/zip/{ref} → a ZIP
// built from the files a test registers (top folder {r}-{ref}/), https://raw.githubusercontent.com/{o}/{r}/{ref}/{path}.
// Also reached through the gh-proxy.org route (https://gh-proxy.org/<GitHub URL>).
package com.pelvavo.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Serves in-memory repositories by lowercased owner/repo and ref: the API gives the default
 * branch, codeload zips a ref's files, raw returns one file.
 */
class GitHubStub : StubServer() {
    private class Repo(@Volatile var defaultBranch: String) {
        val refs = ConcurrentHashMap<String, Map<String, ByteArray>>()
    }

    private val repos = ConcurrentHashMap<String, Repo>()

    /** Registers the files (relative path → bytes) of [owner]/[repo] at [ref]; call again for more refs. */
    fun addRepo(owner: String, repo: String, files: Map<String, ByteArray>, ref: String = "main", defaultBranch: String = ref) {
        repos.getOrPut("$owner/$repo".lowercase()) { Repo(defaultBranch) }.apply {
            this.defaultBranch = defaultBranch
            refs[ref] = files.toMap()
        }
    }

    fun addRepo(owner: String, repo: String, dir: File, ref: String = "main") = addRepo(owner, repo, StubServers.filesOf(dir), ref)

    override fun handle(call: StubCall) {
        val parts = call.path.trim('/').split('/')
        val notFound = { call.json(404, JSONObject().put("message", "Not Found")) }
        if (call.method != "GET" || parts.size < 2) return notFound()
        when (call.host) {
            "api.github.com" -> {
                if (parts[0] != "repos" || parts.size != 3) return notFound()
                val repo = repos["${parts[1]}/${parts[2]}".lowercase()] ?: return notFound()
                call.json(200, JSONObject().put("name", parts[2]).put("full_name", "${parts[1]}/${parts[2]}")
                    .put("default_branch", repo.defaultBranch).put("private", false))
            }
            "codeload.github.com" -> {
                if (parts.size < 4 || parts[2] != "zip") return notFound()
                val ref = parts.drop(3).joinToString("/").removePrefix("refs/heads/").removePrefix("refs/tags/")
                val files = repos["${parts[0]}/${parts[1]}".lowercase()]?.refs?.get(ref) ?: return notFound()
                call.ranged(StubServers.zipOf(files, "${parts[1]}-${ref.replace('/', '-')}/"), "application/zip")
            }
            "raw.githubusercontent.com" -> {
                if (parts.size < 4) return notFound()
                // Only one path segment is read as the ref, so a slashed branch name gives 404
                // here, unlike raw.githubusercontent.com.
                val files = repos["${parts[0]}/${parts[1]}".lowercase()]?.refs?.get(parts[2]) ?: return notFound()
                val bytes = files[parts.drop(3).joinToString("/")] ?: return notFound()
                call.ranged(bytes, "text/plain; charset=utf-8")
            }
            else -> notFound()
        }
    }
}
