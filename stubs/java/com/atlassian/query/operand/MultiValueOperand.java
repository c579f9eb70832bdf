// Stand-in for Jira's com.atlassian.query.operand.MultiValueOperand: a (list, of, values).
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.List;

public class MultiValueOperand implements Operand {
    private final List<Operand> values;

    public MultiValueOperand(List<Operand> values) {
        this.values = new ArrayList<Operand>(values);
    }

    public List<Operand> getValues() {
        return values;
    }

    public String getName() {
        return "MultiValueOperand";
    }

    public String getDisplayString() {
        StringBuilder text = new StringBuilder("(");
        for (Operand value : values) {
            text.append(text.length() > 1 ? ", " : "").append(value.getDisplayString());
        }
        return text.append(")").toString();
    }
}
