package com.quateren.notification.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Template resolution alone: ${name} replacement, Velocity, and #parse through VelocityResourceLoader. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TemplateHelperTest {

    @Test
    void regexReplacesKnownNamesLiterallyAndLeavesOthers() {
        HashMap params = new HashMap();
        params.put("user", "Bob");
        params.put("amount", "$5 \\ 6");
        assertEquals("Hi Bob, $5 \\ 6 ${unknown}",
                TemplateHelper.resolveTemplate("Regex", "Hi ${user}, ${amount} ${unknown}", params));
    }

    @Test
    void velocityResolvesAndParsesBundleValues() {
        HashMap params = new HashMap();
        params.put("user", "Bob");
        params.put("count", Integer.valueOf(2));
        params.put("team", "ops");
        assertEquals("Dear Bob, 2 tasks are due.",
                TemplateHelper.resolveTemplate("VTL", "Dear $user, #if($count == 1)one task is#else$count tasks are#end due.", params));
        // #parse("bundle:key") reads the bundle value through VelocityResourceLoader
        assertEquals("Hi Bob. Regards, the ops team",
                TemplateHelper.resolveTemplate("VTL", "Hi $user. #parse(\"notification.alerts:footer\")", params));
        // a source that is not bundle:key is not found: the text before it is what comes back
        assertEquals("Hi Bob. ", TemplateHelper.resolveTemplate("VTL", "Hi $user. #parse(\"footer\")", params));
    }
}
