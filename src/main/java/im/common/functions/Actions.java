/*
 * Defines a family of callback types that take a fixed number of arguments and return nothing, so
 * behaviour can be passed around as an object. Action takes no arguments and is a Runnable, so it
 * fits anywhere a Runnable is accepted; ActionN takes N arguments, typed in the same order as the
 * parameters of its single run method. The types share no state and need no particular call order;
 * each is a one-method contract that an implementation fills in. The Functions file holds the
 * counterparts that return a value.
 */
package im.common.functions;

/**
 * Serves only as a container: it declares no fields or methods of its own, only the nested
 * callback interfaces.
 */
public class Actions
{
    /**
     * Adds nothing to Runnable, so its run() takes no arguments, returns void and cannot throw
     * checked exceptions; any Action can be handed to a thread or an executor as it is.
     */
    public interface Action extends Runnable {}

    /**
     * One-argument callback; interfaces nested in a class are implicitly static, so it is named as
     * Actions.Action1 without needing any Actions instance.
     */
    public interface Action1<TParam0> { void run(TParam0 param0); }

    /**
     * Type parameter TParamK always types argument paramK, so Action2<String, Integer> is
     * implemented by run(String param0, Integer param1).
     */
    public interface Action2<TParam0, TParam1> { void run(TParam0 param0, TParam1 param1); }

    /**
     * Like the others, it has one abstract method and no default behaviour, so every
     * implementation must supply run itself.
     */
    public interface Action3<TParam0, TParam1, TParam2> { void run(TParam0 param0, TParam1 param1, TParam2 param2); }

    public interface Action4<TParam0, TParam1, TParam2, TParam3> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3); }

    public interface Action5<TParam0, TParam1, TParam2, TParam3, TParam4> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4); }

    public interface Action6<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5); }

    /**
     * Arity grows by one per interface: choose the type whose number equals the argument count, so
     * seven arguments means Action7.
     */
    public interface Action7<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6); }

    public interface Action8<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7); }

    public interface Action9<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8); }

    public interface Action10<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9); }

    /**
     * No arity here returns a value; for a result, use the FuncN types in Functions, whose number
     * also counts the arguments.
     */
    public interface Action11<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10); }

    public interface Action12<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11); }

    public interface Action13<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12); }

    public interface Action14<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13); }

    public interface Action15<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14); }

    public interface Action16<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15); }

    public interface Action17<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16); }

    public interface Action18<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17); }

    public interface Action19<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17, TParam18 param18); }

    /**
     * Largest arity defined here, with twenty arguments from param0 through param19; a callback
     * that needs more has no matching type in this class.
     */
    public interface Action20<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18, TParam19> { void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17, TParam18 param18, TParam19 param19); }
}
