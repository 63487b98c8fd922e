// Stand-in for the platform's WS-N producer service: the InvalidResourcePropertyQNameFault fault of GetResourceProperty.
package fr.belmerix.gind.wsn.service.wsnproducer;

public class InvalidResourcePropertyQNameFault extends Exception {

    public InvalidResourcePropertyQNameFault(String message, Object faultInfo, Throwable cause) {
        // faultInfo is dropped in this stub, unlike a JAX-WS generated fault, which keeps it for
        // getFaultInfo().
        super(message, cause);
    }
}
