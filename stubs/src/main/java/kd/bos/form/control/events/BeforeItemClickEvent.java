// Stand-in for the host platform: a toolbar item is about to be clicked.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }
}
