package fenvetix.postero.provider;

import fenvetix.postero.drawable.Target;

/*
 * Notified when a target explodes
 */
public class TargetExplodedListener
{
    /**
     * A listener without behaviour; subclasses override this to react to a destroyed target.
     */
    public void onExploded(Target destroyedTarget)
    {
        //does nothing by default; overridden by listeners
    }
}
