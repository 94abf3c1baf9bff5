/*
 * Checks in a single run that each group of the script context answers from the active sample
 * event. The test adds a lib/greet module and the API script under tests/api to the event's
 * appscripts doc through ScriptEventHelper.startWithSampleEvent. It then generates an RSA key
 * pair, passes both halves in Base64 as params, runs the script synchronously and compares each
 * field of the returned JSON with the sample data. Synchronous groups are read one at a time. The
 * database and crypto calls, which take callbacks, run as a chain of steps before the final
 * callback.
 */
package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The script API: one script calls each group of ctx against the app's real parts (the active sample
 * event, its device database, settings, translations, ...) and returns what each gave.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiTest {
    /**
     * t() stores each group's value under its name, or 'ERR ' plus the error text, so one failing
     * group does not stop the rest. The steps run in order through next: each step receives next
     * as its continuation, the first error ends the chain through callback(err), and only after
     * the last step is out sent back as a JSON string. The order matters because db.get reads the
     * doc that the insert step wrote, and decrypt takes encrypt's output.
     */
    static final String API = "function (ctx, params, callback) {\n"
            + " var out = {}, ev = ctx.event;\n"
            + " function t(name, f) { try { out[name] = f(); } catch (e) { out[name] = 'ERR ' + e; } }\n"
            + " t('env', function () { return ctx.env; });\n"
            + " t('eid', function () { return ev.eid; });\n"
            + " t('pid', function () { return ev.pid; });\n"
            + " t('appVersion', function () { return ctx.app.version; });\n"
            + " t('platform', function () { return ctx.device.platform; });\n"
            + " t('actPax', function () { return ev.actPax.get('fname'); });\n"
            + " t('settings', function () { return ev.settings.get('sample.welcome_text'); });\n"
            + " t('i18n', function () { return ev.i18n.tr('general.dismiss'); });\n"
            + " t('datetime', function () { return ev.datetime.format(86400, 'yyyy-MM-dd', false, 'UTC'); });\n"
            + " t('lock', function () { return ev.lock.isLockSet(); });\n"
            + " t('node', function () { return ev.node.url; });\n"
            + " t('require', function () { return require('lib/greet').hello('Alex'); });\n"
            + " t('sharing', function () { return typeof ctx.device.sharing.external; });\n"
            + " t('beacons', function () { return typeof ctx.device.ibeacons.initialize; });\n"
            + " t('cache', function () { ev.caches.data.put('k1', 'v1'); return ev.caches.data.get('k1') != null; });\n"
            + " var steps = [\n"
            + "  function (next) { ev.db.insert({_id: 'as-api', n: 7}, function (err) { next(err); }); },\n"
            + "  function (next) { ev.db.get('as-api', function (err, doc) { out.db = doc.n; next(err); }); },\n"
            + "  function (next) { ev.db.view('sample', 'sessions', {}, function (err, res) { out.view = res.rows.length; next(err); }); },\n"
            + "  function (next) { ctx.app.crypto.encrypt({message: 'secret', publicKey: params.pub}, function (err, enc) {\n"
            + "    ctx.app.crypto.decrypt({message: enc, privateKey: params.priv}, function (err, dec) { out.crypto = dec; next(err); }); }); }\n"
            + " ];\n"
            + " var i = 0;\n"
            + " function next(err) { if (err) { callback(err); } else if (i < steps.length) { steps[i++](next); } else { callback(null, JSON.stringify(out)); } }\n"
            + " next();\n"
            + "}";

    @Test
    @SuppressWarnings("unchecked")
    public void aScriptCallsEachGroupOfTheApi() throws Throwable {
        // require('lib/greet') resolves to the key greet under lib. Its exports.hello returns
        // 'Hello ' plus the name, so the require field is checked against "Hello " followed by the
        // passed name.
        Map<String, Object> extra = new HashMap<>();
        extra.put("lib", Collections.singletonMap("greet", "exports.hello = function (n) { return 'Hello ' + n; };"));
        extra.put("tests", Collections.singletonMap("api", API));
        ScriptEventHelper.startWithSampleEvent(extra);
        // A new RSA pair is made on each run. Both keys are passed as Base64 of their encoded
        // form, and NO_WRAP keeps line breaks out of the strings.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Map<String, Object> params = new HashMap<>();
        params.put("pub", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        params.put("priv", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));

        // The cast expects the script's JSON string. A script error is thrown by run and never
        // reaches the cast.
        Map<String, Object> out = new ObjectMapper().readValue((String) ScriptEventHelper.run("tests/api", params), Map.class);
        System.out.println("API " + out);
        assertEquals("mobileapp", out.get("env"));
        assertEquals("demo2026", out.get("eid"));
        assertEquals("p1", out.get("pid"));
        assertNotNull(out.get("appVersion"));
        assertEquals("android", out.get("platform"));
        assertEquals("Alex", out.get("actPax"));
        assertEquals("Welcome to the Sample Event 2026!", out.get("settings"));
        assertEquals("Dismiss", out.get("i18n"));
        // 86400 seconds is exactly one day after the epoch, so formatting it as yyyy-MM-dd in UTC
        // gives the day after the epoch day.
        assertEquals("1970-01-02", out.get("datetime"));
        assertEquals(false, out.get("lock"));
        // Only the suffix is checked, because the helper builds the node URL from the
        // prirero.ds.url property by replacing /api/v1/ with /node.
        assertTrue(String.valueOf(out.get("node")).endsWith("/node"));
        assertEquals("Hello Alex", out.get("require"));
        // The sharing and beacons fields use typeof, so they show only that the functions exist;
        // neither is called.
        assertEquals("function", out.get("sharing"));
        assertEquals("function", out.get("beacons"));
        assertEquals(true, out.get("cache"));
        assertEquals(7, out.get("db"));
        // The helper writes three session documents next to the _design/sample doc before the
        // script runs, and the view returns one row for each of them.
        assertEquals(3, out.get("view"));
        // Encrypting with the public half and then decrypting with the private half of the same
        // pair returns the original message.
        assertEquals("secret", out.get("crypto"));
    }
}
