// Stand-in for the host platform: runs an operation (validators, service, own effect) on bills, bound by operations.properties.
package kd.bos.servicehelper.operation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import org.apache.commons.lang3.StringUtils;

/**
 * Bindings come from every {@code operations.properties} on the classpath:
 * {@code <entity>.<opKey>=<validator classes>,<service class>} (validators in order, at most one service, told apart
 * by their supertype) and {@code <entity>.<opKey>.push=<target entity>}.
 * <p>
 * One operation: load the bills; each validator on the bills not yet blocked (an Error-level message blocks a bill);
 * then, for the bills left, the service's {@code beforeProcess}, {@code process}, the own effect of the key
 * ({@code save} stores; {@code submit}, {@code audit}, {@code unaudit}, {@code unsubmit} set {@code billstatus} B, C,
 * A, A and store; {@code delete} deletes; a push binding pushes and saves the targets; other keys store nothing),
 * {@code beforeCommit}, {@code afterProcess}. An exception undoes the operation's store changes, then calls
 * {@code handlerException} and makes the result a failure. Locks taken
 * while it runs are released when it ends. Operations may run inside operations, each with its own undo.
 */
public final class OperationServiceHelper {

    private static final Properties BINDINGS = DataStore.loadProperties("operations.properties");
    private static final ThreadLocal<Deque<Running>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

    private OperationServiceHelper() {
    }

    private static final class Running {
        final Object snapshot = DataStore.snapshot();
        final int committed = TX.committedCount();
        final List<Runnable> atEnd = new ArrayList<>();
    }

    /** Runs the operation on the bills with these ids (read from the store); DynamicObjects among them are used as given. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object id : ids == null ? new Object[0] : ids) {
            DynamicObject bill = id instanceof DynamicObject ? (DynamicObject) id : DataStore.load(entityNumber, id);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo(id, ErrorLevel.Error,
                        String.format("%s %s does not exist.", entityNumber, id)));
            } else {
                bills.add(bill);
            }
        }
        return run(operationKey, entityNumber, bills, option, result);
    }

    /** Runs the operation on the given bills as they are (unsaved new bills allowed). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : dataEntities == null ? new DynamicObject[0] : dataEntities) {
            if (bill != null) {
                bills.add(bill);
            }
        }
        return run(operationKey, entityNumber, bills, option, new OperationResult());
    }

    /**
     * For the host's parts (locks): runs the action when the innermost running operation ends, whether it succeeded
     * or not. False when no operation is running.
     */
    public static boolean whenOperationEnds(Runnable action) {
        Deque<Running> running = RUNNING.get();
        if (running.isEmpty()) {
            return false;
        }
        running.peek().atEnd.add(action);
        return true;
    }

    private static OperationResult run(String opKey, String entity, List<DynamicObject> loaded, OperateOption option,
            OperationResult result) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<Class<?>> validators = new ArrayList<>();
        Class<?> serviceClass = null;
        for (String name : BINDINGS.getProperty(entity + "." + opKey, "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            Class<?> c = load(name.trim());
            if (AbstractTmcBizOppValidator.class.isAssignableFrom(c)) {
                validators.add(c);
            } else if (AbstractTmcBizOppService.class.isAssignableFrom(c) && serviceClass == null) {
                serviceClass = c;
            } else {
                throw new IllegalStateException("operations.properties, " + entity + "." + opKey + ": " + name
                        + " is neither a validator nor the only service");
            }
        }
        String pushTarget = BINDINGS.getProperty(entity + "." + opKey + ".push");
        String effect = BINDINGS.getProperty(entity + "." + opKey + ".type", opKey).trim();

        Deque<Running> stack = RUNNING.get();
        Running running = new Running();
        stack.push(running);
        AbstractTmcBizOppService service = null;
        DynamicObject[] bills = loaded.toArray(new DynamicObject[0]);
        try {
            if (serviceClass != null) {
                service = (AbstractTmcBizOppService) create(serviceClass);
                service.initialize(opt, result);
            }
            // A new bill gets its id and, when it has none, its number (the entity's coding rule) before validation.
            if ("save".equals(effect) || "submit".equals(effect)) {
                for (DynamicObject bill : bills) {
                    if (DataStore.isEmptyId(bill.getValues().get("id"))) {
                        bill.set("id", DataStore.nextId());
                    }
                    if (StringUtils.isBlank(bill.getString("billno"))) {
                        bill.set("billno", CodeRuleServiceHelper.readNumber(entity, bill, null));
                    }
                }
            }
            List<ExtendedDataEntity> passed = new ArrayList<>();
            for (DynamicObject bill : bills) {
                passed.add(new ExtendedDataEntity(bill));
            }
            ValidateContext context = new ValidateContext(opt);
            for (Class<?> c : validators) {
                if (passed.isEmpty()) {
                    break;
                }
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) create(c);
                ExtendedDataEntity[] entities = passed.toArray(new ExtendedDataEntity[0]);
                validator.initialize(context, entities);
                validator.validate(entities);
                ValidateResult vr = validator.getValidateResult();
                if (!vr.getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().addValidateError(vr);
                }
                passed.removeIf(validator::isBlocked);
            }
            bills = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            if (bills.length > 0) {
                if (service != null) {
                    service.beforeProcess(new ArrayList<>(passed));
                    service.process(bills);
                }
                ownEffect(effect, entity, bills, pushTarget, opt);
                if (service != null) {
                    service.beforeCommit(bills);
                    service.afterProcess(bills);
                }
                for (DynamicObject bill : bills) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
            }
        } catch (RuntimeException e) {
            DataStore.restore(running.snapshot);
            TX.reapplyCommitted(running.committed);
            fail(result, e);
            if (service != null) {
                try {
                    service.handlerException(bills);
                } catch (RuntimeException again) {
                    result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, text(again)));
                }
            }
        } finally {
            stack.pop();
            for (Runnable action : running.atEnd) {
                action.run();
            }
            if (stack.isEmpty()) {
                TX.clearCommitted();
            }
        }
        return result;
    }

    private static void ownEffect(String opKey, String entity, DynamicObject[] bills, String pushTarget,
            OperateOption option) {
        switch (opKey) {
            case "save":
                break;
            case "submit":
                setStatus(bills, "B");
                break;
            case "audit":
                setStatus(bills, "C");
                break;
            case "unaudit":
            case "unsubmit":
                setStatus(bills, "A");
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    DataStore.delete(entity, bill.getPkValue());
                    BFTrackerServiceHelper.deleteRelations(DataStore.toLong(bill.getPkValue()));
                }
                return;
            default:
                if (pushTarget != null && !pushTarget.trim().isEmpty()) {
                    DynamicObject[] targets = BFTrackerServiceHelper.push(bills, pushTarget.trim());
                    OperationResult saved = executeOperate("save", pushTarget.trim(), targets, option);
                    if (!saved.isSuccess()) {
                        throw new KDBizException(errorText(saved));
                    }
                }
                return;
        }
        SaveServiceHelper.save(bills);
    }

    private static void setStatus(DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
    }

    private static void fail(OperationResult result, RuntimeException e) {
        result.getSuccessPkIds().clear();
        result.setSuccess(false);
        result.setMessage(text(e));
        result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, text(e)));
    }

    private static String text(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** The Error-level messages of a result, joined with "; " (for host parts that turn a failure into an exception). */
    public static String errorText(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getLevel() == ErrorLevel.Error) {
                sb.append(sb.length() > 0 ? "; " : "").append(info.getMessage());
            }
        }
        return sb.length() > 0 ? sb.toString() : String.valueOf(result.getMessage());
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, OperationServiceHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("operations.properties names a missing class: " + name, e);
        }
    }

    private static Object create(Class<?> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("cannot create " + c.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + c.getName(), e);
        }
    }
}
