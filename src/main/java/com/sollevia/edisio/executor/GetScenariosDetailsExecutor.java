package com.sollevia.edisio.executor;

import android.os.Parcelable;

import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the scenario list call, then fetches the details of each scenario in one vector call.
 */
public class GetScenariosDetailsExecutor implements EasylinkProvider.CascadeExecutor<List<Scenario>, List<ScenarioDetail>> {

    @Override
    public Response<List<ScenarioDetail>> execute(EasylinkProvider.Callable<List<Scenario>> first, Parcelable params, int connectTimeout) {
        final Response<List<Scenario>> getScenariosResponse = first.call();
        Response<List<ScenarioDetail>> getScenariosDetailsResponse = null;
        // On any error or missing list the result is null rather than an error response, so
        // callers must check for null.
        if(getScenariosResponse.data != null && getScenariosResponse.error == 0) {
            final List<EasylinkProvider.Callable<ScenarioDetail>> scenariosDetailsCallables = new ArrayList<EasylinkProvider.Callable<ScenarioDetail>>();
            for (Scenario scenario : getScenariosResponse.data) {
                scenariosDetailsCallables.add(EasylinkProvider.getScenario(scenario.getId()));
            }
            // An empty scenario list still goes through the vector call with no callables.
            getScenariosDetailsResponse = new EasylinkProvider.VectorCallable<ScenarioDetail>(scenariosDetailsCallables).call();
        }
        return getScenariosDetailsResponse;
    }

}
