Feature: Requests

  Scenario: Requests and checks against the local server
    Given Header "X-Fruit" set to "$Api::token()"
    And Authorize with ada:lovelace
    When I make a "GET" request to $Api::url(/fruit)
    Then Status code should be 200
    And "X-Served-By" header should contain "mock"
    And The body should be like {Fruit}
    And The field "name" should be set to "apple"
    And The field "count" should be set to 3
    And The field "ripe" should be set to true
    And The field "notes" should be null
    And The field "origin" should be not null
    And The field "origin.cities[1]" should be set to "Bergen"
    When I make a "GET" request to $Api::url(/fruits)
    Then The body should be like an array of {Fruit} taking the 2# as sample
    And The field "name" should be set to "pear"
    When I make a "GET" request to $Api::url(/basket)
    Then The body should be like {Basket}
    And Any of "fruits" matches "{"name": "pear", "count": 1}"
    When I make a "DELETE" request to $Api::url(/echo)
    Then The body should be "DELETE "
    Given I set the ContentType based on mimeType "application/json"
    When I make a "POST" request to $Api::url(/echo) using
      """
      {"name": "$Api::token()"}
      """
    Then The body should be "POST {"name": "fruit-token"}"
    When I make a "PUT" request to $Api::url(/echo) using
      """
      put-body
      """
    Then The body should be "PUT put-body"
    When I make a "PATCH" request to $Api::url(/echo) using
      """
      patch-body
      """
    Then The body should be "PATCH patch-body"
    When I make a "POST" request with no body to $Api::url(/echo?empty)
    When I make a UrlEncodedFormEntity request to $Api::url(/echo) using
      | city | Liège |
    Then The body should be "POST city=Li%C3%A8ge"
    Given Authorize with OAuth2 using
      | url        | $Api::url(/token)  |
      | grant_type | client_credentials |
    When I make a "GET" request to $Api::url(/secure)
    Then Status code should be 200
    Given Using an insecure HTTP client
    When I make a "GET" request to $Api::tls(/fruit)
    Then Status code should be 200
    Given I set the max response time at 1 seconds
    When I make a "GET" request to $Api::url(/fruit)
    Then Status code should be 200
