// Stand-in for the platform's WS-N producer service: the ResourceUnavailableFault fault of GetResourceProperty.
package fr.belmerix.gind.wsn.service.wsnproducer;

public class ResourceUnavailableFault extends Exception {

    public ResourceUnavailableFault(String message, Object faultInfo, Throwable cause) {
        // faultInfo is dropped in this stub, unlike a JAX-WS generated fault, which keeps it for
        // getFaultInfo().
        super(message, cause);
    }
}
