package appcore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service the rest of the program finds by name.
 */
public interface TdService {
	/**
	 * Services by name; a later registration under a name replaces the earlier one.
	 */
	Map<String, TdService> services = new ConcurrentHashMap<>();

	static void registerService(String name, TdService service) {
		services.put(name, service);
	}
}
