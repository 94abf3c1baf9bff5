package com.prirero.android.lock;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The stand-in DS's mail reader (GET stand-in/mailbox?to=): the recovery mails it has sent. */
final class StandInMailbox {
    /** The DS can't tell the address inside the encrypted request: its mails go to this name. */
    private static final String RESET_RECIPIENT = "(the address inside the encrypted token)";

    private StandInMailbox() {
    }

    static List<Map<String, Object>> resetMails() {
        return mails(RESET_RECIPIENT, "Reset your app code");
    }

    /** The mails to that address with that subject, oldest first. */
    static List<Map<String, Object>> mails(String to, String subject) {
        try {
            URL url = new URL(System.getProperty("prirero.ds.url") + "stand-in/mailbox?to="
                    + URLEncoder.encode(to, StandardCharsets.UTF_8.name()));
            try (InputStream in = url.openStream()) {
                List<Map<String, Object>> mails = ObjectMapperFactory.getObjectMapper()
                        .readValue(in, new TypeReference<List<Map<String, Object>>>() {});
                return mails.stream().filter(m -> subject.equals(m.get("subject"))).collect(Collectors.toList());
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
