/*
 * Tests that MailServiceResources.fromAccount picks a service by an address's domain, and falls
 * back to OTHER for unknown domains, logins without '@' and null.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.auth.EmailServiceResources.MailServiceResources;

@RunWith(RobolectricTestRunner.class)
public class EmailServiceResourcesTest {

    @Test
    public void anAddressGoesToTheServiceOfItsDomainName() {
        assertEquals(MailServiceResources.GOOGLE, MailServiceResources.fromAccount("user@gmail.com"));
        // Mixed case and an extra "Mail." label before the domain still map to OUTLOOK.
        assertEquals(MailServiceResources.OUTLOOK, MailServiceResources.fromAccount("User@Mail.Hotmail.co"));
        // getService gives the service-type string, such as "LOGIN_TO_YANDEX_DOMAIN".
        assertEquals("LOGIN_TO_YANDEX_DOMAIN", MailServiceResources.fromAccount("user@yandex.test").getService());
    }

    @Test
    public void unknownDomainsAndBrokenAddressesAreOther() {
        assertEquals(MailServiceResources.OTHER, MailServiceResources.fromAccount("user@example.test"));
        assertEquals(MailServiceResources.OTHER, MailServiceResources.fromAccount("no-domain"));
        assertEquals(MailServiceResources.OTHER, MailServiceResources.fromAccount(null));
    }
}
