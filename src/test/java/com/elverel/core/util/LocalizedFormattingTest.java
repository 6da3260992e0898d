/*
 * Tests two jobs that get their text through ILocalizedStrings. A NotificationTemplate subclass
 * fills a template file from the test classpath using a StaticMessageSource, and
 * StorageSizeFormatter formats byte counts and percentages with the program's own bundles.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.core.localization.service.LocalizedStrings;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * The core jobs that read their text through ILocalizedStrings: notification bodies and storage sizes.
 */
class LocalizedFormattingTest {

    @Test
    void notificationBodyFillsStaticAndSetContent() throws Exception {
        StaticMessageSource messages = new StaticMessageSource();
        messages.setUseCodeAsDefaultMessage(true);
        messages.addMessage("backgrounder.notification.footer.copyright", Locale.ENGLISH, "(c) 2025 Example");

        // The anonymous subclass supplies empty plain text and points at a template resource kept
        // with the tests.
        NotificationTemplate template = new NotificationTemplate(new LocalizedStrings(messages), new LanguageCode("en")) {
            @Override
            public String getText() {
                return "";
            }

            @Override
            protected String getTemplateResourceFile() {
                return "com/elverel/core/util/notification-test.html";
            }
        };
        // Only the site name is set, so the workbook name is left unfilled.
        template.setContent(NotificationTemplate.ContentKey.SITE_NAME, "Sales");

        // A content key never set keeps its marker.
        assertEquals("<p>Sales</p><p>(c) 2025 Example</p><p>${workbookName}</p>", template.getHtml());
    }

    @Test
    void formatsSizesThroughTheBundles() {
        // Uses the real localized strings bean rather than a test message source.
        StorageSizeFormatter formatter =
                new StorageSizeFormatter(ServerContext.bean(ILocalizedStrings.class), new LanguageCode("en"));

        // 1,572,864 / 1,048,576 = 1.5, so sizes are divided by 1024 per unit.
        assertEquals("1.5 MB", formatter.humanReadableSize(1_572_864L));
        // 512 bytes is still shown in KB, as 512 / 1024 = 0.5.
        assertEquals("0.5 KB", formatter.humanReadableSize(512L));
        // 75.4 is shown as a whole number, 75.
        assertEquals("75%", formatter.humanReadablePercentage(75.4));
        assertEquals("bytes cannot be negative",
                     assertThrows(IllegalArgumentException.class, () -> formatter.humanReadableSize(-1L)).getMessage());
    }
}
