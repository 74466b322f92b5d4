// Stand-in for the host platform: serialises objects (data entities included) to base64 text and back.
package kd.bos.login.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

/**
 * A data entity is written as its entity name and values: entry rows with their own values, a reference
 * to a saved record as entity name and id (read back from the store, or a shell holding the id), a
 * reference to an unsaved object in full, plain values as they are (a value that cannot be serialised
 * as its text). Any other object must be serialisable.
 */
public class SerializationUtils {

    private static final class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        private Node(String entity) {
            this.entity = entity;
        }
    }

    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final Object id;

        private Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    private static final class Rows extends ArrayList<Node> {
        private static final long serialVersionUID = 1L;
    }

    public static String serializeToBase64(Object obj) {
        Object tree = obj instanceof DynamicObject ? toNode((DynamicObject) obj) : obj;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(tree);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The inverse of {@link #serializeToBase64}: a data entity comes back as a new object of its entity. */
    public static Object deserializeFromBase64(String text) {
        Object tree;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            tree = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e.getMessage());
        }
        if (tree instanceof Node) {
            Node node = (Node) tree;
            DynamicObject obj = new DynamicObject(DataStore.type(node.entity));
            fill(obj, node);
            return obj;
        }
        return tree;
    }

    private static Node toNode(DynamicObject obj) {
        Node node = new Node(obj.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                Rows rows = new Rows();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toNode(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Object id = ref.getValues().get("id");
                v = DataStore.isEmptyId(id) ? toNode(ref) : new Ref(ref.getDataEntityType().getName(), id);
            } else if (v != null && !(v instanceof Serializable)) {
                v = v.toString();
            }
            node.values.put(e.getKey(), v);
        }
        return node;
    }

    private static void fill(DynamicObject obj, Node node) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : node.values.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v instanceof Rows) {
                DynamicObjectType rowType = type.getEntryType(name);
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, obj);
                for (Node rowNode : (Rows) v) {
                    DynamicObject row = new DynamicObject(rowType);
                    row.setParent(obj);
                    fill(row, rowNode);
                    rows.add(row);
                }
                v = rows;
            } else if (v instanceof Ref) {
                Ref ref = (Ref) v;
                type.learn(name, ref.entity);
                v = DataStore.reference(ref.entity, ref.id);
            } else if (v instanceof Node) {
                Node refNode = (Node) v;
                type.learn(name, refNode.entity);
                DynamicObject refObj = new DynamicObject(DataStore.type(refNode.entity));
                fill(refObj, refNode);
                v = refObj;
            } else if (!type.isEntry(name)) {
                type.learn(name, null);
            }
            obj.getValues().put(name, v);
        }
    }
}
