/*
 * Packs one of two UI render bodies into a single two-argument callable, and the constructor used
 * decides kind and what the six generic fields hold. On invoke with a Composer and an Integer of
 * flags, kind 0 forwards its stored lists, sets, text and modifier to ListsScreen.render. Kind 1
 * builds a spam-filter settings panel: a padded column holding a header row with an on/off toggle,
 * a bypass row with a second toggle, eleven slider rows for the SpamLimits fields, and a footer
 * row with a reset button. Slider edits go through LimitSetter objects built from the change
 * callback and the limits state. The toggles use method references naming setEnabled and
 * setDebugBypass on the ChatRateLimiter singleton.
 */
package unnamed;

import kotlin.Unit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both branches of invoke cast the first argument to Composer and return Unit.INSTANCE, so a
 * caller always gets the same result whichever kind is rendered.
 */
public final class SpamFilterLambda implements SuspendFunction2 {

    /**
     * The six fields are typed Object so both constructors can share them, and their meaning
     * depends on kind. For kind 0 they hold the two lists, the two sets, the text and the
     * modifier, in that order. For kind 1 they hold the settings, the change callback and four
     * state sources. invoke casts them back, so a field of the wrong type fails with
     * ClassCastException when rendering, not at construction.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    // 0: lists screen, 1: spam filter settings
    public final int kind;

    /**
     * Stores the lists-screen arguments unchanged and sets kind to 0; every invoke passes them on
     * to ListsScreen.render as they are.
     */
    public SpamFilterLambda(List firstList, List secondList, Set firstSet, Set secondSet, String text, UiModifier modifier, int i) {
        this.kind = 0;
        this.first = firstList;
        this.second = secondList;
        this.third = firstSet;
        this.fourth = secondSet;
        this.fifth = text;
        this.sixth = modifier;
    }

    /**
     * Sets kind to 1 for the settings panel. invoke casts the four sources to StateValue and reads
     * them with getValue while building the panel. limitsSource must therefore yield SpamLimits,
     * enabledSource and bypassSource must yield Boolean, and markedSource must yield a Map, or a
     * cast fails during rendering.
     */
    public SpamFilterLambda(SpamSettings spamSettings, ChangeCallback changeCallback, StateSource limitsSource, StateSource enabledSource, StateSource markedSource, StateSource bypassSource) {
        this.kind = 1;
        this.first = spamSettings;
        this.second = changeCallback;
        this.third = limitsSource;
        this.fourth = enabledSource;
        this.fifth = markedSource;
        this.sixth = bypassSource;
    }

    @Override
    public final Object invoke(Object composerArg, Object flagsArg) {
        // The fields are copied into locals before the switch so both branches can use the same
        // names; the fields are final and are never changed here.
        int variant = this.kind;
        Unit unit = Unit.INSTANCE;
        Object sixth = this.sixth;
        Object fifth = this.fifth;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        Composer composer = (Composer) composerArg;
        // Only 0 selects the lists screen. Any other kind value falls through to the settings
        // panel, and the constructors only ever set 1 besides 0.
        switch (variant) {
            case 0:
                List firstList = (List) first;
                List secondList = (List) second;
                Set firstSet = (Set) third;
                Set secondSet = (Set) fourth;
                String text = (String) fifth;
                UiModifier modifier = (UiModifier) sixth;
                ((Integer) flagsArg).getClass();
                ListsScreen.render(firstList, secondList, firstSet, secondSet, text, modifier, composer, ChangedFlags.update(1));
                return unit;
            default:
                SpamSettings spamSettings = (SpamSettings) first;
                // textColor is read once here and reused with 0.7 alpha for the two dimmed labels
                // further down.
                long textColor = spamSettings.textColor;
                ChangeCallback changeCallback = (ChangeCallback) second;
                StateValue limitsState = (StateValue) third;
                StateValue enabledState = (StateValue) fourth;
                StateValue markedState = (StateValue) fifth;
                StateValue bypassState = (StateValue) sixth;
                int flags = ((Integer) flagsArg).intValue();
                // When shouldExecute returns false, skipToGroupEnd skips the whole panel, and no
                // node, remembered value or state is touched. The second argument is false only
                // when the low two bits of flags equal 2. For example, flags 2 gives the arguments
                // 0 and false, while flags 3 gives 1 and true.
                if (!composer.shouldExecute(flags & 1, (flags & 3) != 2)) {
                    composer.skipToGroupEnd();
                } else {
                    ModifierBase base = ModifierBase.INSTANCE;
                    // The outer column gets 16 padding on every side, and its children are spaced
                    // 10 apart. The unpadded base modifier is reused for the rows inside it.
                    UiModifier padded = Paddings.all(base, 16);
                    ColumnPolicy columnPolicy = ColumnPolicies.create(new SpacedLayout(10, true, new PreconditionsKt(6)), Aligns.start, composer, 6);
                    // The key hash, current locals and resolved modifier are captured before
                    // startReusableNode and written into the node right after it. Every row and
                    // column below repeats this same sequence.
                    int columnKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalValues columnLocals = composer.currentLocals();
                    UiModifier columnModifier = ModifierResolver.resolve(composer, padded);
                    UiNode.COMPANION.getClass();
                    NodeFactory nodeFactory = NodeOps.create;
                    // Each startReusableNode in this panel is matched by an endNode(true) later.
                    // The header row closes first, then the text column and the bypass row, then
                    // the footer row, and this outer column closes last. Adding or removing a
                    // container must keep these pairs balanced.
                    composer.startReusableNode();
                    // While inserting, a fresh node is created from nodeFactory; otherwise the
                    // existing node is reused. In both cases the set calls that follow update its
                    // measure policy, locals, key hash and modifier.
                    if (composer.inserting) {
                        composer.createNode(nodeFactory);
                    } else {
                        composer.useNode();
                    }
                    NodeUpdates.set(NodeOps.setMeasurePolicy, composer, columnPolicy);
                    NodeUpdates.set(NodeOps.setLocals, composer, columnLocals);
                    NodeSetter setKeyHash = NodeOps.setKeyHash;
                    NodeUpdates.set(setKeyHash, composer, Integer.valueOf(columnKeyHash));
                    NodeCallback onAttach = NodeOps.onAttach;
                    // onAttach runs after the key hash is set and before the modifier. The later
                    // containers keep that order by passing setKeyHash and onAttach together to
                    // FormatKt.updateKeyHash.
                    NodeUpdates.apply(composer, onAttach);
                    NodeSetter setModifier = NodeOps.setModifier;
                    NodeUpdates.set(setModifier, composer, columnModifier);
                    RowPolicy headerPolicy = RowPolicies.create(new SpacedLayout(8, true, new PreconditionsKt(6)), Aligns.centerVertical, composer, 54);
                    int headerKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalValues headerLocals = composer.currentLocals();
                    UiModifier headerModifier = ModifierResolver.resolve(composer, base);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(nodeFactory);
                    } else {
                        composer.useNode();
                    }
                    NodeUpdates.set(NodeOps.setMeasurePolicy, composer, headerPolicy);
                    NodeUpdates.set(NodeOps.setLocals, composer, headerLocals);
                    FormatKt.updateKeyHash(headerKeyHash, composer, setKeyHash, composer, onAttach);
                    NodeUpdates.set(setModifier, composer, headerModifier);
                    // The header shows a filter icon in the settings' icon tint and a bold 14 sp
                    // title, and a weighted spacer pushes the toggle to the row's end.
                    IconViews.draw(IconVectors.filter(), null, null, spamSettings.iconTint, composer, 48, 4);
                    TypeFace typeFace = TypeFaces.standard;
                    Labels.text("Spam filter", null, 0L, TextSizes.sp(14), Weights.bold, typeFace, 0L, null, 0L, 0, false, 0, 0, null, composer, 1597446, 0, 261934);
                    Spacers.space(composer, WeightModifiers.fill());
                    boolean enabled = ((Boolean) enabledState.getValue()).booleanValue();
                    ChatRateLimiter spamFilter = ChatRateLimiter.INSTANCE;
                    // The setter is created and stored only while the slot is EMPTY, and it is
                    // reused on later passes. It refers only to the ChatRateLimiter singleton, so
                    // no input can make it stale. The limit setters below are different because
                    // they depend on the callback and the limits state.
                    Object enabledSetter = composer.rememberedValue();
                    EmptySlot empty = SlotValues.EMPTY;
                    if (enabledSetter == empty) {
                        enabledSetter = new MethodRef(1, spamFilter, ChatRateLimiter.class, "setEnabled", "setEnabled(Z)V", 0, 1);
                        composer.updateRememberedValue(enabledSetter);
                    }
                    // The toggle shows the current enabledState value and reports flips through
                    // the remembered setEnabled reference. The new value therefore reaches the
                    // rate limiter directly, not through changeCallback.
                    Toggles.toggle(enabled, (ChangeCallback) ((FunctionHandle) enabledSetter), null, false, null, null, composer, 0, 124);
                    composer.endNode(true);
                    RowPolicy bypassPolicy = RowPolicies.create(new SpacedLayout(8, true, new PreconditionsKt(6)), Aligns.centerVertical, composer, 54);
                    int bypassKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalValues bypassLocals = composer.currentLocals();
                    UiModifier bypassModifier = ModifierResolver.resolve(composer, base);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(nodeFactory);
                    } else {
                        composer.useNode();
                    }
                    NodeUpdates.set(NodeOps.setMeasurePolicy, composer, bypassPolicy);
                    NodeUpdates.set(NodeOps.setLocals, composer, bypassLocals);
                    FormatKt.updateKeyHash(bypassKeyHash, composer, setKeyHash, composer, onAttach);
                    NodeUpdates.set(setModifier, composer, bypassModifier);
                    // The fill weight lets the text column take the width left in the row, which
                    // keeps the bypass toggle at the row's end.
                    UiModifier weighted = WeightModifiers.fill();
                    ColumnPolicy textPolicy = ColumnPolicies.create(Arrangements.column, Aligns.start, composer, 0);
                    int textKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalValues textLocals = composer.currentLocals();
                    UiModifier textModifier = ModifierResolver.resolve(composer, weighted);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(nodeFactory);
                    } else {
                        composer.useNode();
                    }
                    NodeUpdates.set(NodeOps.setMeasurePolicy, composer, textPolicy);
                    NodeUpdates.set(NodeOps.setLocals, composer, textLocals);
                    FormatKt.updateKeyHash(textKeyHash, composer, setKeyHash, composer, onAttach);
                    NodeUpdates.set(setModifier, composer, textModifier);
                    Labels.text("Show spam in red instead of hiding it", null, 0L, TextSizes.sp(12), null, typeFace, 0L, null, 0L, 0, false, 0, 0, null, composer, 24582, 0, 261998);
                    // The number in this label is the size of the map in markedState, read again
                    // on each pass, so an empty map shows 0.
                    String markedText = HashingKt.concat("Bypass for debugging. ", ((Map) markedState.getValue()).size(), " marked since the last reset or limit change.");
                    Labels.text(markedText, null, Versions.withAlpha(0.7f, textColor), TextSizes.sp(11), null, typeFace, 0L, null, 0L, 0, false, 0, 0, null, composer, 24576, 0, 261994);
                    composer.endNode(true);
                    boolean bypass = ((Boolean) bypassState.getValue()).booleanValue();
                    Object bypassSetter = composer.rememberedValue();
                    if (bypassSetter == empty) {
                        bypassSetter = new MethodRef(1, spamFilter, ChatRateLimiter.class, "setDebugBypass", "setDebugBypass(Z)V", 0, 2);
                        composer.updateRememberedValue(bypassSetter);
                    }
                    // The bypass toggle reads bypassState and writes through a setDebugBypass
                    // reference that is remembered the same way as the enabled setter. In the slot
                    // where the first toggle passes false, this one passes the current
                    // enabledState value.
                    Toggles.toggle(bypass, (ChangeCallback) ((FunctionHandle) bypassSetter), null, ((Boolean) enabledState.getValue()).booleanValue(), null, null, composer, 0, 108);
                    composer.endNode(true);
                    Labels.text("Limits per sender. Changing one starts every sender with a full budget.", null, Versions.withAlpha(0.7f, textColor), TextSizes.sp(11), null, typeFace, 0L, null, 0L, 0, false, 0, 0, null, composer, 24582, 0, 261994);
                    // Every slider row follows the same pattern. It builds the label from one
                    // SpamLimits field, reads that field again as the current value, and gives a
                    // StepRange of allowed values, here 1 to 30 messages in steps of 1. It then
                    // remembers a LimitSetter created with a row-specific integer.
                    String burstText = ((SpamLimits) limitsState.getValue()).messageBurst + " messages";
                    int burst = ((SpamLimits) limitsState.getValue()).messageBurst;
                    StepRange burstRange = new StepRange(1, 30, 1);
                    // The non-short-circuit | makes composer.changed run for both changeCallback
                    // and limitsState on every pass. The setter is rebuilt if either reports a
                    // change or nothing was stored yet, so it never holds an outdated callback or
                    // state object.
                    boolean burstChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object burstSetter = composer.rememberedValue();
                    if (burstChanged || burstSetter == empty) {
                        // Each row passes a different integer to LimitSetter; this row uses 4. A
                        // new row therefore needs its own value, not a copy of another row's.
                        burstSetter = new LimitSetter(changeCallback, limitsState, 4);
                        composer.updateRememberedValue(burstSetter);
                    }
                    LimitSliders.row("Message burst", burstText, burst, burstRange, 0, (ChangeCallback) burstSetter, composer, 6, 16);
                    // Refill is labelled as one message every N seconds, with N allowed from 1 to
                    // 60.
                    String refillText = HashingKt.concat("1 every ", ((SpamLimits) limitsState.getValue()).refillSeconds, " s");
                    int refill = ((SpamLimits) limitsState.getValue()).refillSeconds;
                    StepRange refillRange = new StepRange(1, 60, 1);
                    boolean refillChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object refillSetter = composer.rememberedValue();
                    if (refillChanged || refillSetter == empty) {
                        refillSetter = new LimitSetter(changeCallback, limitsState, 6);
                        composer.updateRememberedValue(refillSetter);
                    }
                    LimitSliders.row("Message refill", refillText, refill, refillRange, 0, (ChangeCallback) refillSetter, composer, 6, 16);
                    String charsText = ((SpamLimits) limitsState.getValue()).charsPerMinute + " per minute";
                    int chars = ((SpamLimits) limitsState.getValue()).charsPerMinute;
                    // Characters per minute run from 100 to 3000. This row and the minimum-length
                    // row are the only two that pass a nonzero fifth argument to LimitSliders.row.
                    StepRange charsRange = new StepRange(100, 3000, 1);
                    boolean charsChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object charsSetter = composer.rememberedValue();
                    if (charsChanged || charsSetter == empty) {
                        charsSetter = new LimitSetter(changeCallback, limitsState, 7);
                        composer.updateRememberedValue(charsSetter);
                    }
                    LimitSliders.row("Characters", charsText, chars, charsRange, 50, (ChangeCallback) charsSetter, composer, 24582, 0);
                    String linksText = ((SpamLimits) limitsState.getValue()).linksPerMinute + " per minute";
                    int links = ((SpamLimits) limitsState.getValue()).linksPerMinute;
                    // Links, same-sender repeats and cross-user copies all start at 0, so zero is
                    // a selectable limit for them. Burst and refill start at 1 and cannot be set
                    // to zero.
                    StepRange linksRange = new StepRange(0, 10, 1);
                    boolean linksChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object linksSetter = composer.rememberedValue();
                    if (linksChanged || linksSetter == empty) {
                        linksSetter = new LimitSetter(changeCallback, limitsState, 8);
                        composer.updateRememberedValue(linksSetter);
                    }
                    LimitSliders.row("Links", linksText, links, linksRange, 0, (ChangeCallback) linksSetter, composer, 6, 16);
                    String repeatsText = ((SpamLimits) limitsState.getValue()).repeatsAllowed + " near-copies";
                    int repeats = ((SpamLimits) limitsState.getValue()).repeatsAllowed;
                    StepRange repeatsRange = new StepRange(0, 10, 1);
                    boolean repeatsChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object repeatsSetter = composer.rememberedValue();
                    if (repeatsChanged || repeatsSetter == empty) {
                        repeatsSetter = new LimitSetter(changeCallback, limitsState, 9);
                        composer.updateRememberedValue(repeatsSetter);
                    }
                    LimitSliders.row("Repeats allowed", repeatsText, repeats, repeatsRange, 0, (ChangeCallback) repeatsSetter, composer, 6, 16);
                    String copiesText = ((SpamLimits) limitsState.getValue()).crossUserCopies + " near-copies";
                    int copies = ((SpamLimits) limitsState.getValue()).crossUserCopies;
                    StepRange copiesRange = new StepRange(0, 10, 1);
                    boolean copiesChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object copiesSetter = composer.rememberedValue();
                    if (copiesChanged || copiesSetter == empty) {
                        copiesSetter = new LimitSetter(changeCallback, limitsState, 10);
                        composer.updateRememberedValue(copiesSetter);
                    }
                    LimitSliders.row("Copies from other users allowed", copiesText, copies, copiesRange, 0, (ChangeCallback) copiesSetter, composer, 6, 16);
                    String compareText = ((SpamLimits) limitsState.getValue()).crossUserMinChars + " chars";
                    int compare = ((SpamLimits) limitsState.getValue()).crossUserMinChars;
                    // Cross-user comparison starts at messages of 4 to 100 characters. The integer
                    // 0 belongs to this row, even though the row appears seventh.
                    StepRange compareRange = new StepRange(4, 100, 1);
                    boolean compareChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object compareSetter = composer.rememberedValue();
                    if (compareChanged || compareSetter == empty) {
                        compareSetter = new LimitSetter(changeCallback, limitsState, 0);
                        composer.updateRememberedValue(compareSetter);
                    }
                    LimitSliders.row("Compare across users from", compareText, compare, compareRange, 0, (ChangeCallback) compareSetter, composer, 6, 16);
                    // Both percentage rows, near-copy matching here and repeated characters below,
                    // are limited to 50 through 100.
                    String nearCopyText = HashingKt.concat("≥ ", ((SpamLimits) limitsState.getValue()).nearCopyPercent, "%");
                    int nearCopy = ((SpamLimits) limitsState.getValue()).nearCopyPercent;
                    StepRange nearCopyRange = new StepRange(50, 100, 1);
                    boolean nearCopyChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object nearCopySetter = composer.rememberedValue();
                    if (nearCopyChanged || nearCopySetter == empty) {
                        nearCopySetter = new LimitSetter(changeCallback, limitsState, 1);
                        composer.updateRememberedValue(nearCopySetter);
                    }
                    LimitSliders.row("Near-copy match", nearCopyText, nearCopy, nearCopyRange, 0, (ChangeCallback) nearCopySetter, composer, 6, 16);
                    String windowText = ((SpamLimits) limitsState.getValue()).repeatWindowMinutes + " min";
                    int window = ((SpamLimits) limitsState.getValue()).repeatWindowMinutes;
                    StepRange windowRange = new StepRange(1, 60, 1);
                    boolean windowChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object windowSetter = composer.rememberedValue();
                    if (windowChanged || windowSetter == empty) {
                        windowSetter = new LimitSetter(changeCallback, limitsState, 2);
                        composer.updateRememberedValue(windowSetter);
                    }
                    LimitSliders.row("Repeat window", windowText, window, windowRange, 0, (ChangeCallback) windowSetter, composer, 6, 16);
                    String selfMatchText = HashingKt.concat("≥ ", ((SpamLimits) limitsState.getValue()).repeatedCharsPercent, "% self-match");
                    int selfMatch = ((SpamLimits) limitsState.getValue()).repeatedCharsPercent;
                    StepRange selfMatchRange = new StepRange(50, 100, 1);
                    boolean selfMatchChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object selfMatchSetter = composer.rememberedValue();
                    if (selfMatchChanged || selfMatchSetter == empty) {
                        selfMatchSetter = new LimitSetter(changeCallback, limitsState, 3);
                        composer.updateRememberedValue(selfMatchSetter);
                    }
                    LimitSliders.row("Repeated characters", selfMatchText, selfMatch, selfMatchRange, 0, (ChangeCallback) selfMatchSetter, composer, 6, 16);
                    String minLengthText = ((SpamLimits) limitsState.getValue()).repeatedCharsMinLength + " chars";
                    int minLength = ((SpamLimits) limitsState.getValue()).repeatedCharsMinLength;
                    // The minimum message length for the repeated-character check runs from 8 to
                    // 200 characters.
                    StepRange minLengthRange = new StepRange(8, 200, 1);
                    boolean minLengthChanged = composer.changed(changeCallback) | composer.changed(limitsState);
                    Object minLengthSetter = composer.rememberedValue();
                    if (minLengthChanged || minLengthSetter == empty) {
                        minLengthSetter = new LimitSetter(changeCallback, limitsState, 5);
                        composer.updateRememberedValue(minLengthSetter);
                    }
                    LimitSliders.row("Repeated characters from", minLengthText, minLength, minLengthRange, 4, (ChangeCallback) minLengthSetter, composer, 24582, 0);
                    // The footer row uses the plain row arrangement with top alignment, and a
                    // weighted spacer pushes the reset button to the row's end.
                    RowPolicy footerPolicy = RowPolicies.create(Arrangements.row, Aligns.top, composer, 0);
                    int footerKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalValues footerLocals = composer.currentLocals();
                    UiModifier footerModifier = ModifierResolver.resolve(composer, base);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(nodeFactory);
                    } else {
                        composer.useNode();
                    }
                    NodeUpdates.set(NodeOps.setMeasurePolicy, composer, footerPolicy);
                    NodeUpdates.set(NodeOps.setLocals, composer, footerLocals);
                    FormatKt.updateKeyHash(footerKeyHash, composer, setKeyHash, composer, onAttach);
                    NodeUpdates.set(setModifier, composer, footerModifier);
                    Spacers.space(composer, WeightModifiers.fill());
                    // Only changeCallback is checked here because the reset action is built from
                    // it alone. The action is rebuilt when the callback changes or when nothing is
                    // stored yet.
                    boolean callbackChanged = composer.changed(changeCallback);
                    Object resetAction = composer.rememberedValue();
                    if (callbackChanged || resetAction == empty) {
                        // CallbackLambda receives changeCallback and the integer 2 and is not
                        // given the limits state. Deciding whether resetting is allowed stays in
                        // the enabled check below.
                        resetAction = new CallbackLambda(2, changeCallback);
                        composer.updateRememberedValue(resetAction);
                    }
                    // Reset is only enabled while the limits differ from the defaults
                    Buttons.textButton((TimeSource) resetAction, null, !ParameterChecks.areEqual((SpamLimits) limitsState.getValue(), SpamLimits.DEFAULTS), null, null, null, ResetLabel.CONTENT, composer, 805306368, 506);
                    // The first endNode closes the footer row, and the second closes the padded
                    // outer column opened at the start of the panel.
                    composer.endNode(true);
                    composer.endNode(true);
                }
                // Unit is returned whether the panel was built or skipped.
                return unit;
        }
    }
}
