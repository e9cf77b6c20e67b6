package ru.pelraro.config.mapper;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.AuthInfo;
import ru.pelraro.mailbox.content.Distributor;

/**
 * Maps "distributor_anchores" to distributors; each variable keeps its place in the list as its
 * order.
 */
public class DistributorMapper {
    public List<Distributor> map(List<AuthInfo.SettingsInfo.DistributorAnchor> anchors) {
        List<Distributor> distributors = new ArrayList<>();
        for (AuthInfo.SettingsInfo.DistributorAnchor anchor : anchors) {
            List<Distributor.Variable> variables = new ArrayList<>();
            List<AuthInfo.SettingsInfo.DistributorAnchor.Variable> anchorVariables = anchor.getVariables();
            for (int i = 0; i < anchorVariables.size(); i++) {
                AuthInfo.SettingsInfo.DistributorAnchor.Variable variable = anchorVariables.get(i);
                variables.add(new Distributor.Variable(i, variable.getName(), variable.getPattern()));
            }
            distributors.add(new Distributor(anchor.getName(), variables));
        }
        return distributors;
    }
}
