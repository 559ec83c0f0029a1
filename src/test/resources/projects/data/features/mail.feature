Feature: Mail

  Scenario: Sending, reading, replying to and deleting mails
    When I send a text mail and a built mail
    Then the mails can be counted, found, replied to and deleted
