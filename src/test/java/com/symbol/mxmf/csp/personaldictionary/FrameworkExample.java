package com.symbol.mxmf.csp.personaldictionary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.UserDictionary;

import com.android.providers.userdictionary.UserDictionaryProvider;
import com.symbol.mxmf.IMxFrameworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: does the device-configuration framework's part under Robolectric. It registers the
 * user-dictionary provider stand-in, binds PersonalDictionaryCsp, calls it as com.symbol.mxmf and
 * sends it each request file named in -Drequests (comma-separated, in order), with -DLogD in the
 * extras when given, printing each answer. Left out of the plain test run:
 * mvn -q test -Dtest=FrameworkExample -Drequests=a.xml,b.xml [-DLogD=true]
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkExample {

	static final String FRAMEWORK_PACKAGE = "com.symbol.mxmf";
	private static final int CALLER_UID = 10123;

	/** Registers the provider stand-in and binds the service, called from a uid named callerPackage. */
	static IMxFrameworkService bindAs(String callerPackage) {
		Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(CALLER_UID, callerPackage);
		ShadowBinder.setCallingUid(CALLER_UID);
		PersonalDictionaryCsp service = Robolectric.buildService(PersonalDictionaryCsp.class).create().get();
		return IMxFrameworkService.Stub.asInterface(
				service.onBind(new Intent(RuntimeEnvironment.getApplication(), PersonalDictionaryCsp.class)));
	}

	@Test
	public void sendRequests() throws Exception {
		ShadowLog.stream = System.err;
		IMxFrameworkService framework = bindAs(FRAMEWORK_PACKAGE);
		Map<String, String> extras = new HashMap<String, String>();
		if (System.getProperty("LogD") != null) {
			extras.put("LogD", System.getProperty("LogD"));
		}
		for (String file : System.getProperty("requests", "").split(",")) {
			if (!file.isEmpty()) {
				String request = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
				System.out.println(framework.processXmlRequest(request, extras));
			}
		}
	}
}
