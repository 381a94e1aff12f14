/*
 * Round-trips client information through OIDCClientInformationTransformer and UnboundID's
 * in-memory LDAP directory. The directory's schema is generated from the transformer's modifiable
 * attributes, so every attribute it writes must be declared, or adding the entry fails. The test
 * adds an entry, reads it back, checks which LDAP write strategy is chosen, and modifies the entry
 * by replacing every modifiable attribute. The client and norm fixtures come from
 * PersistenceFixtures.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.ldap;

import static org.junit.jupiter.api.Assertions.*;
import static com.nimbusds.openid.connect.provider.common.persistence.PersistenceFixtures.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.schema.Schema;
import org.junit.jupiter.api.Test;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;


/**
 * Client LDAP transformer against UnboundID's in-memory directory with a
 * minimal oidcRelyingParty schema added to the standard one.
 */
class OIDCClientInformationTransformerTest {


	static final DN BASE = dnOf("ou=clients,dc=example,dc=com");


	/**
	 * Turns the checked exception into an unchecked one so it can be called from a static field
	 * initializer.
	 */
	static DN dnOf(final String s) {
		try {
			return new DN(s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}


	/** Attribute types for the mapped attributes, by syntax, and the object class. */
	static Schema schema(final OIDCClientInformationTransformer t) throws Exception {
		// The TreeSet sorts the names, so each attribute gets the same OID on every run.
		Set<String> names = new TreeSet<>(t.getModifiableAttributes());
		// mail is removed because the standard schema already defines it. The ID and issue time
		// are added because they are written but are not in the modifiable list.
		names.remove("mail");
		names.add("oauthClientID");
		names.add("oauthClientIDIssueTime");
		List<String> types = new ArrayList<>();
		int i = 0;
		for (String n: names) {
			// The syntax is chosen by name: generalized time for the two timestamps, boolean for
			// the flag attributes, integer for oidcDefaultMaxAge, and case-exact strings for all
			// others.
			String syntax = n.matches("oauthClientIDIssueTime|oauthClientSecretExp") ? "1.3.6.1.4.1.1466.115.121.1.24 EQUALITY generalizedTimeMatch" :
				n.matches("oauthRequirePAR|oauthClientCertBoundAccessTokens|oidcRequireAuthTime|oidc.*SessionRequired") ?
					"1.3.6.1.4.1.1466.115.121.1.7 EQUALITY booleanMatch" :
				n.equals("oidcDefaultMaxAge") ? "1.3.6.1.4.1.1466.115.121.1.27 EQUALITY integerMatch" :
					"1.3.6.1.4.1.1466.115.121.1.15 EQUALITY caseExactMatch";
			// OIDs are numbered in sorted order, so the first name gets suffix .1, the second .2,
			// and so on.
			types.add("( 1.3.6.1.4.1.32473.1." + (++i) + " NAME '" + n + "' SYNTAX " + syntax + " )");
		}
		// The ID is removed so that it appears only under MUST, not also under MAY.
		names.remove("oauthClientID");
		String oc = "( 1.3.6.1.4.1.32473.2.1 NAME 'oidcRelyingParty' SUP top STRUCTURAL MUST oauthClientID MAY ( mail $ "
			+ String.join(" $ ", names) + " ) )";
		Entry e = new Entry("cn=schema");
		e.addAttribute(new Attribute("attributeTypes", types));
		e.addAttribute(new Attribute("objectClasses", oc));
		// Merged with the standard schema, which supplies top, domain, organizationalUnit and
		// mail.
		return Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(e));
	}


	static OIDCClientInformation read(final InMemoryDirectoryServer ds, final OIDCClientInformationTransformer t, final DN dn)
		throws Exception {
		// "*" requests all user attributes of the entry.
		Entry e = ds.getEntry(dn.toString(), "*");
		assertNotNull(e);
		InfinispanEntry<ClientIDWithTID,OIDCClientInformation> out = t.toInfinispanEntry(new LDAPEntry(new ReadOnlyEntry(e), null));
		// A key read back from LDAP carries the client ID with a null TID.
		assertEquals(new ClientIDWithTID(out.getValue().getID(), null), out.getKey());
		return out.getValue();
	}


	@Test
	void addReadModify() throws Exception {

		OIDCClientInformationTransformer t = new OIDCClientInformationTransformer();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(schema(t));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		ds.add("dn: ou=clients,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: clients");

		// Add: the entry the transformer builds must pass the schema checks
		OIDCClientInformation info = client("c1");
		ClientIDWithTID key = new ClientIDWithTID(new ClientID("c1"), null);
		LDAPEntry ldapEntry = t.toLDAPEntry(BASE, new InfinispanEntry<>(key, info, null));
		DN dn = ldapEntry.getEntry().getParsedDN();
		// The entry's DN is the RDN resolved from the key, placed under the base DN.
		assertEquals(new DN(t.resolveRDN(key), BASE), dn);
		ds.add(ldapEntry.getEntry());
		assertEquals(norm(info), norm(read(ds, t, dn)));

		// Write strategy: add first for a new client, modify first for an older one
		assertEquals(LDAPWriteStrategy.TRY_LDAP_MODIFY_FIRST, new WriteStrategyResolver().resolveLDAPWriteStrategy(new InfinispanEntry<>(key, info, null)));
		OIDCClientInformation fresh = new OIDCClientInformation(new ClientID("c1"), new Date(), info.getOIDCMetadata(), info.getSecret());
		assertEquals(LDAPWriteStrategy.TRY_LDAP_ADD_FIRST, new WriteStrategyResolver().resolveLDAPWriteStrategy(new InfinispanEntry<>(key, fresh, null)));

		// Modify: the modifiable attributes replaced, as the store updates an entry
		var json = info.toJSONObject();
		json.put("redirect_uris", List.of("https://rp.example.com/new"));
		json.put("client_name", "RP 2");
		json.put("require_auth_time", false);
		json.remove("contacts");
		json.put("data", JSONObjectUtils.parse("{\"tier\":\"silver\"}"));
		OIDCClientInformation updated = OIDCClientInformation.parse(json);
		Entry newEntry = t.toLDAPEntry(BASE, new InfinispanEntry<>(key, updated, null)).getEntry();
		List<Modification> mods = new ArrayList<>();
		// Each modifiable attribute is replaced by its new values, or by no values when the
		// updated entry lacks it, which deletes it, as with the removed contacts.
		for (String attr: t.getModifiableAttributes()) {
			Attribute a = newEntry.getAttribute(attr);
			mods.add(a != null ? new Modification(ModificationType.REPLACE, attr, a.getValues()) : new Modification(ModificationType.REPLACE, attr));
		}
		ds.modify(dn.toString(), mods);
		assertEquals(norm(updated), norm(read(ds, t, dn)));
	}
}
