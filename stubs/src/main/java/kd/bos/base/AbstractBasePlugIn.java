// Stand-in for the host platform: base of base-data form plug-ins (no-op events).
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
