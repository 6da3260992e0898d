/*
 * An AspectJ AroundClosure whose run() performs the addAssetKeyIntoFile body with its captured
 * arguments.
 */
package com.elverel.core.encryption;

import org.aspectj.runtime.internal.AroundClosure;

public class AssetKeyManagementService$AjcClosure1 extends AroundClosure {

    public AssetKeyManagementService$AjcClosure1(Object args[]) { super(args); }

    public Object run(Object args[]) {

        Object[] state = super.state;

        // The service comes from args[0], but the passphrase comes from captured state[1].
        AssetKeyManagementService.addAssetKeyIntoFileBody(
            (AssetKeyManagementService) args[0],
            (String) state[1]);

        return null;
    }

}
