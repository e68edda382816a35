// Stand-in for linphone's org.linphone.core.LinphoneAddress: a SIP address, "Name" <sip:user@domain> or sip:user@domain.
package org.linphone.core;

public class LinphoneAddress {
	final String username, domain, displayName;

	LinphoneAddress(String username, String domain, String displayName) {
		this.username = username;
		this.domain = domain;
		this.displayName = displayName == null || displayName.length() == 0 ? null : displayName;
	}

	static LinphoneAddress parse(String address) throws LinphoneCoreException {
		String s = address.trim();
		String display = null;
		int lt = s.indexOf('<');
		if (lt >= 0 && s.endsWith(">")) {
			display = s.substring(0, lt).trim().replace("\"", "");
			s = s.substring(lt + 1, s.length() - 1);
		}
		int at = s.indexOf('@');
		// This stub accepts only the sip: scheme and throws for anything else. Linphone also
		// parses sips: URIs.
		if (!s.startsWith("sip:") || s.length() == at + 1 || s.length() == 4) {
			throw new LinphoneCoreException("Cannot create LinphoneAddress from " + address);
		}
		return new LinphoneAddress(at < 0 ? null : s.substring(4, at), s.substring(at < 0 ? 4 : at + 1), display);
	}

	public String asStringUriOnly() {
		return "sip:" + (username == null ? "" : username + "@") + domain;
	}

	public String asString() {
		return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}

	@Override
	public String toString() {
		return asString();
	}
}
