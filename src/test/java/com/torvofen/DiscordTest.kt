package com.torvofen

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscordTest {
    private val hook = Hook()
    @After fun tearDown() = hook.stop()

    private fun payload(body: String) = JSONObject(Regex("name=\"payload_json\"\r\nContent-Type: application/json\r\n\r\n(.*?)\r\n").find(body)!!.groupValues[1])

    @Test fun filesGoAsMultipartAndA429IsRetriedInOrder() {
        hook.busy = 1
        val d = Discord("${hook.url}/main")
        d.postFiles("one", listOf("action0.jpg" to byteArrayOf(65, 66)))
        d.post("two", byteArrayOf(67)); d.post("three")
        waitFor(15.0) { hook.bodies("/main").size == 3 }
        val bodies = hook.bodies("/main")
        assertEquals(listOf("one", "two", "three"), bodies.map { payload(it).getString("content") })
        assertTrue(bodies[0].startsWith("multipart/form-data; boundary="))
        assertTrue(bodies[0].contains("name=\"files[0]\"; filename=\"action0.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nAB\r\n"))
        assertTrue(bodies[1].contains("filename=\"encounter.png\"\r\nContent-Type: image/png\r\n\r\nC\r\n"))
        assertEquals(3, payload(bodies[2]).getJSONObject("allowed_mentions").getJSONArray("parse").length())
    }

    @Test fun aQuietInstanceAllowsNoMentions() {
        Discord("${hook.url}/quiet", quiet = true).post("@everyone look")
        waitFor(10.0) { hook.bodies("/quiet").isNotEmpty() }
        assertEquals(0, payload(hook.bodies("/quiet")[0]).getJSONObject("allowed_mentions").getJSONArray("parse").length())
    }
}
