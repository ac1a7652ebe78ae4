/*
 * Builds a reusable mapping from one Model to a new Model. Each add or addWith call appends an
 * Action to a list. transform then runs those actions in insertion order against a fresh Model. A
 * plain add copies one value, optionally under a different key. addWith maps each element of a
 * nested model list through another transformer, so transformers can be nested inside each other.
 */
package com.ixraria.brirelor.logic.transform;

import com.ixraria.brirelor.logic.model.Model;

import java.util.ArrayList;
import java.util.List;

public class ModelTransformer {

    List<Action> action = new ArrayList<>();

    public ModelTransformer() {
    }

    public interface Action {
        void call(Model from, Model to);
    }

    private ModelTransformer add(final String oldName, final String newName) {

        action.add(new Action() {
            @Override
            public void call(Model from, Model to) {
                to.put(newName, from.get(oldName));
            }
        });

        return this;
    }

    /**
     * When rename is false, newName is ignored and the value keeps oldName as its key.
     */
    public ModelTransformer add(String oldName, String newName, boolean rename) {
        if (rename) {
            add(oldName, newName);
        } else {
            add(oldName);
        }
        return this;
    }

    public ModelTransformer add(String name) {
        return add(name, name);
    }

    public ModelTransformer addWith(final String oldName, final String newName, final ModelTransformer mover) {

        action.add(new Action() {
            @Override
            public void call(Model from, Model to) {
                List<Model> modelList = from.getModelList(oldName);
                List<Model> newModelList = new ArrayList<>(modelList.size());
                for (Model model : modelList) {
                    // Each element is rebuilt as a new Model by the inner transformer's own action
                    // list.
                    newModelList.add(mover.transform(model));
                }
                to.put(newName, newModelList);
            }
        });

        return this;
    }

    public ModelTransformer addWith(String name, ModelTransformer mover) {
        return addWith(name, name, mover);
    }

    /**
     * Actions run in the order they were added.
     */
    public Model transform(Model from) {
        Model to = new Model();
        for (Action a : action) {
            a.call(from, to);
        }
        return to;
    }
}
