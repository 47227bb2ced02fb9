/*
 * Stand-in for the platform's licence service interface.
 */
package kd.bos.license.api;

import java.util.List;
import java.util.Map;

public interface ILicenseService {

    List<Map<String, Object>> getLicenseExpireNotice();
}
