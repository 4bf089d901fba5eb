/*
 * Chains two calls: runs the given callable to fetch the scenario list, then, if that succeeded
 * with a list, builds one getScenario callable per scenario id and runs them together through a
 * VectorCallable, whose response is returned as the detail list.
 */
package com.sollevia.edisio.executor;

import android.os.Parcelable;

import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.ArrayList;
import java.util.List;

public class GetScenariosDetailsExecutor implements EasylinkProvider.CascadeExecutor<List<Scenario>, List<ScenarioDetail>> {

    @Override
    public Response<List<ScenarioDetail>> execute(EasylinkProvider.Callable<List<Scenario>> first, Parcelable params, int connectTimeout) {
        // The list call runs on the current thread and finishes before any detail callable is
        // built.
        final Response<List<Scenario>> getScenariosResponse = first.call();
        Response<List<ScenarioDetail>> getScenariosDetailsResponse = null;
        // On an error of the list call the result carries its error and message; on a missing
        // list it is null, which CascadeCallable turns into an error response.
        if(getScenariosResponse.data != null && getScenariosResponse.error == Response.ERROR_SUCCESS) {
            final List<EasylinkProvider.Callable<ScenarioDetail>> scenariosDetailsCallables = new ArrayList<EasylinkProvider.Callable<ScenarioDetail>>();
            // An empty scenario list gives an empty callable list, which is still passed to
            // VectorCallable.
            for (Scenario scenario : getScenariosResponse.data) {
                scenariosDetailsCallables.add(EasylinkProvider.getScenario(scenario.getId()));
            }
            getScenariosDetailsResponse = new EasylinkProvider.VectorCallable<ScenarioDetail>(scenariosDetailsCallables).call();
        } else if(getScenariosResponse.error != Response.ERROR_SUCCESS) {
            // A fresh response with no data copies only the error code and message, so the caller
            // sees the list call's failure.
            getScenariosDetailsResponse = new Response<List<ScenarioDetail>>();
            getScenariosDetailsResponse.error = getScenariosResponse.error;
            getScenariosDetailsResponse.message = getScenariosResponse.message;
        }
        return getScenariosDetailsResponse;
    }

}
