/*
 * Reports the plugin's license state as JSON: a hasValidLicense flag and the support entitlement
 * number, both taken from a LicenseValidator built over the injected PluginLicenseManager.
 */
package misaza.plugins.rest;

import misaza.plugins.LicenseValidator;

import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/licenseValidator")
public class LicenseValidatorService {
	
	private final LicenseValidator licenseValidator;
	
	public LicenseValidatorService (	
			PluginLicenseManager pluginLicenseManager) {
	
			this.licenseValidator = new LicenseValidator(pluginLicenseManager);	
	}
	
	@GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get (
    		@Context HttpServletRequest request) 
    {	
        boolean hasValidLicense;
        
        try{
        	
        	JSONObject licenseResponse =  new JSONObject();
        	
        	hasValidLicense = licenseValidator.hasValidLicense();
        	
        	licenseResponse.put("hasValidLicense", hasValidLicense);
        	// An invalid license is reported through the flag with status 200. Only an exception
        	// from the validator or from building the JSON yields a 500 with its localized
        	// message.
        	licenseResponse.put("supportEntitlementNumber", licenseValidator.getSupportEntitlmentNumber());        	
        	
        	return Response
        				.ok(licenseResponse.toString())
        				.build();
        }
        catch(Throwable exception){
        	return Response
    				.serverError()
    				.entity(exception.getLocalizedMessage())
    				.build();            	
        }
    }

}
