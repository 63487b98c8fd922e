// Stand-in for the platform's WS-N producer service: the ResourceUnknownFault fault of GetResourceProperty.
package fr.belmerix.gind.wsn.service.wsnproducer;

public class ResourceUnknownFault extends Exception {

    public ResourceUnknownFault(String message, Object faultInfo, Throwable cause) {
        // faultInfo is dropped in this stub, unlike a JAX-WS generated fault, which keeps it for
        // getFaultInfo().
        super(message, cause);
    }
}
